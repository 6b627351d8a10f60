// Stand-in for the Baidu map SDK, written for this project: the geocoder's table of known places.
// Each row: name, short name, latitude, longitude, province. The 34 provinces (at their capitals)
// come first, then the cities where the content stand-in's dealers are.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;

public final class Places {
	private static final String[] ROWS = {
		"北京市 北京 39.9042 116.4074 北京市",
		"天津市 天津 39.0842 117.2009 天津市",
		"上海市 上海 31.2304 121.4737 上海市",
		"重庆市 重庆 29.5630 106.5516 重庆市",
		"河北省 河北 38.0428 114.5149 河北省",
		"山西省 山西 37.8706 112.5489 山西省",
		"辽宁省 辽宁 41.8057 123.4315 辽宁省",
		"吉林省 吉林 43.8171 125.3235 吉林省",
		"黑龙江省 黑龙江 45.8038 126.5350 黑龙江省",
		"江苏省 江苏 32.0603 118.7969 江苏省",
		"浙江省 浙江 30.2741 120.1551 浙江省",
		"安徽省 安徽 31.8206 117.2272 安徽省",
		"福建省 福建 26.0745 119.2965 福建省",
		"江西省 江西 28.6820 115.8579 江西省",
		"山东省 山东 36.6512 117.1201 山东省",
		"河南省 河南 34.7466 113.6254 河南省",
		"湖北省 湖北 30.5928 114.3055 湖北省",
		"湖南省 湖南 28.2282 112.9388 湖南省",
		"广东省 广东 23.1291 113.2644 广东省",
		"海南省 海南 20.0440 110.1999 海南省",
		"四川省 四川 30.5728 104.0668 四川省",
		"贵州省 贵州 26.6470 106.6302 贵州省",
		"云南省 云南 25.0389 102.7183 云南省",
		"陕西省 陕西 34.3416 108.9398 陕西省",
		"甘肃省 甘肃 36.0611 103.8343 甘肃省",
		"青海省 青海 36.6171 101.7782 青海省",
		"台湾省 台湾 25.0330 121.5654 台湾省",
		"内蒙古自治区 内蒙古 40.8424 111.7490 内蒙古自治区",
		"广西壮族自治区 广西 22.8170 108.3665 广西壮族自治区",
		"西藏自治区 西藏 29.6520 91.1721 西藏自治区",
		"宁夏回族自治区 宁夏 38.4872 106.2309 宁夏回族自治区",
		"新疆维吾尔自治区 新疆 43.8256 87.6168 新疆维吾尔自治区",
		"香港特别行政区 香港 22.3193 114.1694 香港特别行政区",
		"澳门特别行政区 澳门 22.1987 113.5439 澳门特别行政区",
		"广州市 广州 23.1291 113.2644 广东省",
		"深圳市 深圳 22.5431 114.0579 广东省",
		"成都市 成都 30.5728 104.0668 四川省",
		"杭州市 杭州 30.2741 120.1551 浙江省",
		"南京市 南京 32.0603 118.7969 江苏省",
		"武汉市 武汉 30.5928 114.3055 湖北省",
		"西安市 西安 34.3416 108.9398 陕西省",
		"长沙市 长沙 28.2282 112.9388 湖南省",
		"郑州市 郑州 34.7466 113.6254 河南省",
		"沈阳市 沈阳 41.8057 123.4315 辽宁省",
	};

	private Places() {
	}

	/**
	 * The place named in the text, or null. A city wins over its province; among cities (or
	 * provinces) the longest name found wins.
	 */
	static LatLng find(String text) {
		if (text == null) {
			return null;
		}
		String[] best = null;
		int bestScore = 0;
		for (String row : ROWS) {
			String[] p = row.split(" ");
			for (int i = 0; i < 2; i++) {
				int score = (p[0].equals(p[4]) ? 0 : 100) + p[i].length();
				if (text.contains(p[i]) && score > bestScore) {
					best = p;
					bestScore = score;
				}
			}
		}
		return best == null ? null : new LatLng(Double.parseDouble(best[2]), Double.parseDouble(best[3]));
	}

	/** The province (full name, as 广东省) of the known place nearest to the point. */
	public static String provinceNear(double latitude, double longitude) {
		String province = null;
		double best = Double.MAX_VALUE;
		double scale = Math.cos(Math.toRadians(latitude));
		for (String row : ROWS) {
			String[] p = row.split(" ");
			double dy = Double.parseDouble(p[2]) - latitude;
			double dx = (Double.parseDouble(p[3]) - longitude) * scale;
			if (dx * dx + dy * dy < best) {
				best = dx * dx + dy * dy;
				province = p[4];
			}
		}
		return province;
	}
}
