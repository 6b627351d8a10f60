/*
 * Holds one shared set of lists built from a package's category XML and answers searches over
 * them. decodeXml streams the XML with a pull parser. Local flags and nesting counters decide
 * which list gets each resource, category, interactive picture and video. The getters that call
 * resolve trigger that parse lazily for the package stored under "current_package" while the
 * quick-guide list is empty. The search methods leave their outcome in shared fields (mPage,
 * isCurentPage, mDirList, parent), so what findPageById and getmDirList report depends on the
 * order of calls. unzipFile extracts an archive on its own thread and reports back through a
 * Handler.
 */
package com.android.manager;

import android.os.Handler;
import android.util.Log;

import com.android.model.CarVideo;
import com.android.model.Catalogue;
import com.android.model.Category;
import com.android.model.HotDot;
import com.android.model.HotdotDetail;
import com.android.model.InterPic;
import com.android.model.Page;
import com.android.nmc.R;
import com.android.nmc.base.BaseApp;
import com.android.nmc.base.BaseConst;
import com.android.nmc.utils.LogUtil;
import com.android.nmc.utils.ZipUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PackageManager {
	
	/**
	 * Message codes sent by unzipFile: 0 when ZipUtil.unZip returns false, 1 when it returns true.
	 */
	public static final int ZIP_FAILURE = 0;
	public static final int ZIP_SUCCESS = 1;
	
	/**
	 * Section element names in the XML; decodeXml stores the current one in tmp_dir. The first
	 * five are also the k values findPage accepts, and ALL selects those five together.
	 */
	public static final String QUICK_GUIDE = "quick-guide";
	public static final String REPAIR_MAINTENANCE = "repair-maintenance";
	public static final String USER_MANUAL = "user-manual";
	public static final String LOVE_CARCLASS = "car-class";
	public static final String EMERGENCY = "emergency-service";
	public static final String INTER_PIC = "inter-pic";
	public static final String VIDEO_INFO = "video-info";
	public static final String ALL = "all";
	public static final String OTHER_RES = "otherRes";
	
	/**
	 * Single shared instance, created on the first getInstance call.
	 */
	private static PackageManager pm = null;
	private ArrayList<String> list_pic_path = new ArrayList<String>();
	private ArrayList<Page> list_quick  = new ArrayList<Page>();//quick-guide
	private ArrayList<Category> list_maintence = new ArrayList<Category>(); 
	private ArrayList<Category> list_user = new ArrayList<Category>();
	private ArrayList<Category> list_carClass = new ArrayList<Category>();
	private ArrayList<Category> list_emergency = new ArrayList<Category>();
	private ArrayList<InterPic> list_interpic_car = new ArrayList<InterPic>();
	private ArrayList<InterPic> list_interpic_html = new ArrayList<InterPic>();
	private ArrayList<CarVideo> list_video = new ArrayList<CarVideo>();
	private ArrayList<Page> list_other = new ArrayList<Page>();
	
	
	
	
	/**
	 * Pages around the latest search hit. After searchQuick it holds every quick-guide page; after
	 * a category search it holds the pages of one category. Each search method clears it first,
	 * and getmDirList hands out this same list object.
	 */
	private ArrayList<Page> mDirList = new ArrayList<Page>();
	
	/**
	 * Set true by any search method when a page matches. Only findPageById resets it, so after
	 * findPage it can still be true from an earlier call and change which category fills mDirList.
	 */
	private boolean isCurentPage = false;
	/**
	 * Page matched most recently; a later match in the same search overwrites it.
	 */
	private Page mPage;
	/**
	 * Section label written by findPageById; null when the hit came from the other-resources list
	 * or nothing matched.
	 */
	private String parent;
	
	/**
	 * Names read by decodeXml. ID and NAME serve both as attribute names on category and inter-pic
	 * start tags and as child element names whose text is read with nextText.
	 */
	private static final String CATEGORY = "category";
	private static final String NAME = "name";
	private static final String ID = "id";
	private static final String INTER_PIC_ID = "inter-pic-id";
	private static final String VIDEO_ID = "video-id";
	private static final String HTML5 = "html5-inter-pic";
	private static final String RESOURCE = "resource";
	private static final String PIC_FILE ="pic-file";
	private static final String AUDIO_FILE ="audio-file";
	private static final String VIDEO_FILE ="video-file";
	private static final String DESC = "desc";
	private static final String IS_OVERVIEW = "is-overview";
	private static final String DETAIL_TITLE = "detailTitle";
	private static final String DETAIL_DESC = "detailDesc";
	private static final String RESOURCE_ID = "resource-id";
	private static final String DETAILPIC_URL = "detailPicUrl";
	private static final String TO_INTERPIC_ID = "toInterPicId";
	private static final String HOTDOT_DETAIL ="details";
	private static final String RES = "res";
	private static final String RES_INDEX = "res_index";
	private static final String CAROUSEL = "carousel-inter-pic";
	private static final String PLAY_TIME = "play-time";
	private static final String REF_RES = "ref-res";
	private static final String DETAIL = "detail";
	private static final String HOTDOT_X = "hotspot-x";
	private static final String HOTDOT_Y = "hotspot-y";
	private static final String REF_RESOURCE_ID = "ref-resource-id";
	private static final String HTML5INNERRES = "html5InnerRes";
	private static final String HTML5INNERRESFOLDERS = "html5InnerResFolders";
	private static final String HOTSPOTS = "hotspots";
	
	private PackageManager(){}
	/**
	 * Creates the instance on the first call and returns that same object afterwards, so every
	 * caller shares the parsed lists and the search state.
	 */
	public static PackageManager getInstance(){
		if(pm == null){
			pm = new PackageManager(); 
		}
		return pm;
	}
	/**
	 * Empties the ten content lists in place; mDirList, mPage, parent and isCurentPage keep their
	 * values. A list handed in through a setter is the stored object, so it is emptied too.
	 */
	public void destroy(){
		list_pic_path.clear();
		list_maintence.clear();
		list_quick.clear();
		list_user.clear();
		list_carClass.clear();
		list_emergency.clear();
		list_interpic_car.clear();
		list_interpic_html.clear();
		list_video.clear();
		list_other.clear();
	}
	
	
	public ArrayList<CarVideo> getCarVideo(){
		ArrayList<CarVideo> list = new ArrayList<CarVideo>(); 
		File videoDir = new File(BaseConst.getVideo());
		if (videoDir.exists() && videoDir.isDirectory()) {
		}
		return list;
	}
	
	/**
	 * Returns at once; the extraction runs on a new thread. The result arrives as an empty message
	 * whose what is ZIP_SUCCESS or ZIP_FAILURE, delivered on the Handler's own thread.
	 */
	public void unzipFile(final String srcpath,final String despath,final Handler handler) {
		new Thread(){
			public void run() {
				ZipUtil zipUtil = new ZipUtil();
				if(zipUtil.unZip(srcpath, despath)){
					handler.sendEmptyMessage(ZIP_SUCCESS);
				}else{
					handler.sendEmptyMessage(ZIP_FAILURE);
				}
			};
		}.start();
	}

	/**
	 * With isLocal false, empties all lists and parses the category file found through BaseConst
	 * after setting it from packageName. With isLocal true, parses the asset named packageName and
	 * adds to the lists without clearing them. Parsed items are appended to the fields as each
	 * closing tag is reached.
	 */
	public void decodeXml(Boolean isLocal,String packageName){
		InputStreamReader inputReader = null;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser(); 
		    InputStream inputStream = null;
			// destroy runs before the file is opened, so a missing or broken file leaves the lists
			// empty or partly filled.
			if (!isLocal) {
				destroy();
				BaseConst.setCategoryPath(packageName);
				
				File file = new File(BaseConst.getCategoryPath());
				inputStream = new FileInputStream(file);
				inputReader = new InputStreamReader(inputStream, "UTF-8");
			} else {
				// A null asset name returns before any parsing; the finally block still runs, with
				// inputReader still null.
				if (packageName == null) {
					return;
				}
				InputStream is = BaseApp.getAppContext().getAssets()
						.open(packageName);
				inputReader = new InputStreamReader(is, "UTF-8");
			}
			// Both branches decode the bytes as UTF-8 before the parser sees them.
			parser.setInput(inputReader); 
			int eventType = parser.getEventType();
			
			// Parse state. tmp_dir is the latest section start tag seen. cate_level and
			// video_level count open category and video-info elements. isInterPic, isVideo and
			// catalogue_flag route the shared child tags (id, name, pic-file, res_index) to the
			// right object.
			String tmp_dir = "";
			Page tmp_page = null;
			Category cate = null;
			Category subcate = null;
			ArrayList<Page> pages = null;
			InterPic inter = null ;
			ArrayList<HotDot> hotdots = null ;
			HotDot hotdot = null ;
			boolean isInterPic = false ;
			boolean isVideo = false ;
			CarVideo carVideo = null ;
			ArrayList<HotdotDetail> detail = null ;
			HotdotDetail detail_ = null ;
			int cate_level = 0 ;
			boolean Category_flag = false ;
			int video_level = 0 ;
			boolean catalogue_flag = false ;
			ArrayList<Catalogue> catalogues = null ;
			Catalogue catalogue = null ;
			// nextText leaves the parser on the element's END_TAG, and the next call below moves
			// past it. So the END_TAG branch never sees elements whose text was read with
			// nextText; it only handles container elements.
			while(eventType!=XmlPullParser.END_DOCUMENT){ 
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:

					break;
				case XmlPullParser.START_TAG: 
					String name = parser.getName();
					if(name.equals(QUICK_GUIDE)){
						tmp_dir = QUICK_GUIDE;
					}else if(name.equals(REPAIR_MAINTENANCE)){
						tmp_dir = REPAIR_MAINTENANCE;
					}else if(name.equals(USER_MANUAL)){
						tmp_dir = USER_MANUAL;
					}else if(name.equals(LOVE_CARCLASS)){
						tmp_dir = LOVE_CARCLASS;
					}else if(name.equals(EMERGENCY)){
						tmp_dir = EMERGENCY;
					}else if(name.equals(CAROUSEL)){
						tmp_dir = CAROUSEL;
					}else if(name.equals(HTML5)){
						tmp_dir = HTML5;
					}else if(name.equals(VIDEO_INFO)){
						// isVideo turns on only when a second video-info opens inside the first.
						// For example, <video-info><video-info> gives level 2, and closing the
						// inner one drops back to 1 and stores the video.
						video_level ++ ;
						Log.e("video_level", "video_level: "+video_level);
						tmp_dir = VIDEO_INFO;
								if (video_level == 2) {
									isVideo = true ;
								}
					}else if(name.equals(OTHER_RES)){
						tmp_dir = OTHER_RES;
					}else if(name.equals(HTML5INNERRESFOLDERS)){
						// Both html5InnerResFolders and ref-res start a fresh catalogue list.
						// While the flag is set, id, name and res_index go to the current
						// Catalogue instead of a Page.
						catalogues = new ArrayList<Catalogue>();
						catalogue_flag = true ;
					}else if(name.equals(REF_RES)){
						catalogues = new ArrayList<Catalogue>();
						catalogue_flag = true ;
					}else if(name.equals(INTER_PIC)){
						// Builds the picture from attributes on this start tag. Until the matching
						// end tag, id opens a new HotDot and name goes to the current detail.
						isInterPic = true ;
							inter = new InterPic();
							inter.setId(parser.getAttributeValue(null,ID));
							inter.setName(parser.getAttributeValue(null,NAME));
							inter.setPic_file(parser.getAttributeValue(null,PIC_FILE));
							inter.setIs_overview(parser.getAttributeValue(null,IS_OVERVIEW));
							hotdots = new ArrayList<HotDot>();
					}else if(name.equals(HOTDOT_DETAIL)){
							detail = new ArrayList<HotdotDetail>() ;
					}else if(name.equals(DETAIL)){
							detail_ = new HotdotDetail() ;
						}
					else if(name.equals(CATEGORY)){
						 // Level 1 builds the top category. Repair, car-class and emergency
						 // sections start their page list there, while user-manual starts it at
						 // level 2 for each subcategory. Any deeper category level creates
						 // nothing.
						 Category_flag = true ;
						cate_level ++ ;
						if (cate_level == 1) {
							cate = new Category();
							cate.setId(parser.getAttributeValue(null,ID));
							cate.setName(parser.getAttributeValue(null,NAME));
							if(tmp_dir.equals(REPAIR_MAINTENANCE)){
								pages = new ArrayList<Page>();
							}
							if(tmp_dir.equals(LOVE_CARCLASS)){
								pages = new ArrayList<Page>();
							}
							if(tmp_dir.equals(EMERGENCY)){
								pages = new ArrayList<Page>();
							}
						}else if (cate_level ==2) {
							subcate = new Category();
							subcate.setId(parser.getAttributeValue(null,ID));
							subcate.setName(parser.getAttributeValue(null,NAME));
							if(tmp_dir.equals(USER_MANUAL)){
								pages = new ArrayList<Page>();
							}
						}
					}else if(name.equals(ID)){
						// Routing order matters: inter-pic beats catalogue, which beats video.
						// Outside all three, an id opens a new Page, so a resource's id must come
						// before its desc, name and other fields.
						if (isInterPic) {
								hotdot = new HotDot();
								hotdot.setId(parser.nextText());
						}else if (catalogue_flag) {
							catalogue = new Catalogue();
							catalogue.setRes_id(parser.nextText());
						}
						else if (isVideo) {
							carVideo = new CarVideo();
							carVideo.setrId(parser.nextText());
						}else {
							tmp_page = new Page();	
							tmp_page.setResource_id(parser.nextText());
						}
						
					}
					else if(name.equals(NAME)){
						if (isInterPic) {
							if (detail_!=null) {
								detail_.setName(parser.nextText());
							}
						}else if(catalogue_flag){
							catalogue.setName(parser.nextText());
						}else if(isVideo){
							carVideo.setVideoName(parser.nextText());
						}
						else {
							tmp_page.setResource_name(parser.nextText());
							
						}
					}else if(name.equals(DESC)){
						// desc, audio-file, video-id, inter-pic-id and ref-resource-id always
						// write to the Page opened by the latest id tag.
						tmp_page.setResource_desc(parser.nextText());
					}else if(name.equals(AUDIO_FILE)){
						tmp_page.setAudio_file(parser.nextText());
					}else if(name.equals(VIDEO_FILE)){
						if (isVideo) {
							carVideo.setVideoUrl(parser.nextText());
						}
					}else if(name.equals(VIDEO_ID)){
						tmp_page.setVideo_id(parser.nextText());
					}else if (name.equals(RES_INDEX)) {
						if(catalogue_flag){
							catalogue.setResIndex(parser.nextText());
						}else{
							tmp_page.setRes_index(parser.nextText());
						}
					}else if(name.equals(PIC_FILE)){
						if(isVideo){
							carVideo.setPicUrl(parser.nextText());
						}else{
							tmp_page.setPic_file(parser.nextText());
						}
					}else if (name.equals(INTER_PIC_ID)) {
						tmp_page.setInter_pic_id(parser.nextText());
					}else if (name.equals(PLAY_TIME)) {
						// The text is parsed with Integer.parseInt, so "90" stores 90.
						carVideo.setPlayTime(Integer.parseInt(parser.nextText()));
					}else if (name.equals(REF_RESOURCE_ID)) {
						tmp_page.setRef_resource_id(parser.nextText());
					}else if (name.equals(HOTDOT_X)) {
						// Coordinates are kept as strings on the HotDot opened by the last id
						// inside inter-pic.
						hotdot.setX(parser.nextText());
					}else if (name.equals(HOTDOT_Y)) {
						hotdot.setY(parser.nextText());
					}else if (name.equals(RESOURCE_ID)) {
						// resource-id and the detail fields fill the HotdotDetail opened by the
						// latest detail start tag.
						detail_.setResId(parser.nextText());
					}else if (name.equals(DETAIL_TITLE)) {
						detail_.setDetailTitle(parser.nextText());
					}else if (name.equals(DETAILPIC_URL)) {
						detail_.setDetailPicUrl(parser.nextText());
					}else if (name.equals(DETAIL_DESC)) {
						detail_.setDetailDesc(parser.nextText());
					}else if (name.equals(TO_INTERPIC_ID)) {
						detail_.setToInterPicId(parser.nextText());
					}
					
					
					break;
				case XmlPullParser.END_TAG:
					
					name = parser.getName();
					// On a closing category, repair, car-class and emergency file the category
					// with its pages. In user-manual, level 1 files the top category, while level
					// 2 attaches the subcategory to the current top category, creating its
					// subcategory list on first use. The level is lowered after filing, so the
					// checks see the depth of the element being closed.
					if(name.equals(CATEGORY)){
						if(tmp_dir.equals(REPAIR_MAINTENANCE)){
							cate.setPage(pages);
							list_maintence.add(cate);
						}else if(tmp_dir.equals(LOVE_CARCLASS)){
							cate.setPage(pages);
							list_carClass.add(cate);
						}else if(tmp_dir.equals(EMERGENCY)){
							cate.setPage(pages);
							list_emergency.add(cate);
						}else if(tmp_dir.equals(USER_MANUAL)){
							if(cate_level == 1){
								list_user.add(cate);
							}else if (cate_level == 2) {
								subcate.setPage(pages);
								ArrayList<Category> subcate_list= cate.getSubcategory();
								if (subcate_list == null) {
									subcate_list = new ArrayList<Category>();
								}
								subcate_list.add(subcate);
								cate.setSubcategory(subcate_list);
							}
						}
						cate_level -- ;
						Category_flag = false ;
					}else if (name.equals(RESOURCE)) {
						if(tmp_dir.equals(QUICK_GUIDE)){
							list_quick.add(tmp_page);
						}else if(tmp_dir.equals(REPAIR_MAINTENANCE)){
							// A resource outside any category becomes its own category. A page
							// named "Oil" gives a Category with id "", name "Oil" and a one-page
							// list.
							if (!Category_flag) {
								cate = new Category();
								cate.setId("");
								cate.setName(tmp_page.getResource_name());
								ArrayList<Page> list = new ArrayList<Page>();
								list.add(tmp_page);
								cate.setPage(list);
								list_maintence.add(cate);
							}else{
								pages.add(tmp_page);
							}
						}else if(tmp_dir.equals(LOVE_CARCLASS)){
							if (!Category_flag) {
								cate = new Category();
								cate.setId("");
								cate.setName(tmp_page.getResource_name());
								ArrayList<Page> list = new ArrayList<Page>();
								list.add(tmp_page);
								cate.setPage(list);
								list_carClass.add(cate);
							}else{
								pages.add(tmp_page);
							}
						}else if(tmp_dir.equals(EMERGENCY)){
							if (!Category_flag) {
								cate = new Category();
								cate.setId("");
								cate.setName(tmp_page.getResource_name());
								ArrayList<Page> list = new ArrayList<Page>();
								list.add(tmp_page);
								cate.setPage(list);
								list_emergency.add(cate);
							}else{
								pages.add(tmp_page);
							}
						}else if(tmp_dir.equals(USER_MANUAL)){
							// User-manual resources always go to the page list of the latest
							// subcategory, whatever Category_flag says.
							pages.add(tmp_page);
						}else if(tmp_dir.equals(OTHER_RES)){
							list_other.add(tmp_page);
						}
					}else if (name.equals(HOTDOT_DETAIL)) {
						// Nesting expected here: details hold detail elements and belong to the
						// current hotdot; hotspots closing adds that hotdot to the picture's list.
						hotdot.setDetails(detail) ;
					}
					else if (name.equals(DETAIL)) {
							detail.add(detail_);
					}
					else if (name.equals(HOTSPOTS)) {
						hotdots.add(hotdot);
					}else if(name.equals(INTER_PIC)){
						// Pictures seen while the last section tag was carousel-inter-pic go to
						// the carousel list; every other picture goes to the HTML5 list.
						if (tmp_dir.equals(CAROUSEL)) {
							inter.setList_hotdot(hotdots);
							list_interpic_car.add(inter);
						}else {
							inter.setList_hotdot(hotdots);
							list_interpic_html.add(inter);
						}
						isInterPic = false ;
					}
					else if (name.equals(VIDEO_INFO)) {
						// Only the close of the inner video-info files the video and switches
						// isVideo off.
						video_level -- ;
						if(video_level == 1){
							list_video.add(carVideo);
							isVideo = false ;
						}
					}else if (name.equals(HTML5INNERRES)) {
						// html5InnerRes and res each close one catalogue entry. Their folder list
						// then goes to the current Page (html5InnerResFolders) or to the current
						// video (ref-res).
						catalogues.add(catalogue);
					}else if(name.equals(HTML5INNERRESFOLDERS)){
						tmp_page.setCatalogues(catalogues);
						catalogue_flag = false ;
					}
					else if (name.equals(RES)) {
						catalogues.add(catalogue);
					}else if(name.equals(REF_RES)){
						carVideo.setRefResList(catalogues);
						catalogue_flag = false ;
					}
					break;
				default:
					break;
				}
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) { 
			e.printStackTrace();
		}catch (FileNotFoundException e) { 
			e.printStackTrace();
		}catch (UnsupportedEncodingException e) { 
			e.printStackTrace();
		}catch (IOException e) { 
			e.printStackTrace();
		} finally {
			// Closing the reader closes the file or asset stream under it.
			if (inputReader != null) {
				try {
					inputReader.close();
				} catch (IOException e) {
				}
			}
		}
		if (!isLocal) {
			decodeXml(true, null);
		}
	}
	
	
	/**
	 * 对数据内容进行处理
	 */
	private void resolve(){
		// Lazy load behind the list getters. When category.xml exists for the stored package and
		// the quick-guide list is empty, it clears everything and parses that package's file. A
		// package without quick-guide pages is therefore parsed again on each getter call.
		String currentPackage = CacheManager.getInstance().getShare("current_package", null);
		if(getInstance().isPackExist(currentPackage)&& (list_quick == null || list_quick.size() == 0)){
			destroy();
			pm.decodeXml(false,currentPackage);
		}
	}
	
	/********* 搜索该车型 *********/
	public ArrayList<Page> findPage(String key,String k){
		// Collects matching pages into a new list, skipping any whose resource id is already in
		// it. ALL searches quick-guide, maintenance, user manual, car-class and emergency in that
		// order, but not other resources. An unknown k returns an empty list. Each search also
		// rewrites mDirList, so after ALL it reflects the emergency search.
		ArrayList<Page> list = new ArrayList<Page>();
		if(k.equals(PackageManager.ALL)){
			searchQuick(list, key);
			searchMaintenance(list, key);
			searchUser(list, key);
			searchClass(list, key);
			searchEmergency(list, key);
		}else{
			if(k.equals(QUICK_GUIDE)){
				searchQuick(list, key);
			}else if(k.equals(REPAIR_MAINTENANCE)){
				searchMaintenance(list, key);
			}else if(k.equals(USER_MANUAL)){
				searchUser(list, key);
			}else if(k.equals(LOVE_CARCLASS)){
				searchClass(list, key);
			}else if(k.equals(EMERGENCY)){
				searchEmergency(list, key);
			}
		}
		return list;
	}
	
	/********** 查找精确page **********/
	
	public Page findExactPage(String key){
		// Returns the first page, in section order, whose pinyin starts with the lowercased key,
		// or null. User-manual pages are reached only through subcategories.
		Page exactPage = null ;
		for(Page page : list_quick){
			if(exactCondition(page, key)){
				return page ;
			}
		}
		for(Category cate : list_maintence){
			for(Page page : cate.getPage()){
				if (exactCondition(page, key)) {
					return page ;
				}
			}
		}
		for(Category cate : list_user){
			for(Category cate1: cate.getSubcategory()){
				for(Page page : cate1.getPage()){
					if (exactCondition(page, key)) {
						return page ;
					}
				}
			}
		}
		for(Category cate : list_carClass){
			for(Page page : cate.getPage()){
				if (exactCondition(page, key)) {
					return page ;
				}
			}
		}
		for(Category cate : list_emergency){
			for(Page page : cate.getPage()){
				if (exactCondition(page, key)) {
					return page ;
				}
			}
		}
		for(Page page :list_other){
			if (exactCondition(page, key)) {
				return page ;
			}
		}
		
		return exactPage;
		
	} 
	
	private boolean exactCondition(Page page,String key){
		boolean a = false ;
		// An empty key never matches. The range 'A' to 'z' also admits the six ASCII signs
		// between 'Z' and 'a'; any other first character never matches.
		// Example: "Sh" matches a pinyin starting with "sh".
		if(key.length() == 0){
			return false ;
		}
		char c = key.charAt(0);
		if('A'<=c && c<='z'){
			String pinyin = key.toLowerCase();
			a = page.getPinyin().startsWith(pinyin);
		}
		return a ; 
	}
	
	
	/**
	 * Letter-range keys are lowercased, then matched as a prefix of the full pinyin or of the
	 * initials. Otherwise, or when neither prefix matches, the key is tested against the page. The
	 * name must contain it ignoring case, the description must contain it as is, or the resource
	 * id or res_index must equal it. Those later tests use the lowercased key, so "R12" is
	 * compared as "r12".
	 */
	private boolean getCondition(Page page, String key){
		boolean a = false ;
		// An empty key never matches.
		if(key.length() == 0){
			return false ;
		}
		char c = key.charAt(0);
		if('A'<=c && c<='z'){
			key = key.toLowerCase();
			a = page.getPinyin().startsWith(key);
			boolean d = page.getPinyin_first().startsWith(key);
			
			if(a || d){
				a = true ;
			}else{
				a = false ;
			}
		}
		if(!a){
			if(page.getResource_name().toLowerCase().contains(key.toLowerCase()) 
					|| (page.getResource_desc() != null && page.getResource_desc().contains(key))
						|| page.getResource_id().equals(key) || page.getRes_index().equals(key)){
				a = true ;
			}else{
				a = false ;
			}
		}
		return a ; 
	}
	
	/**
	 * Every quick-guide page ends up in mDirList, matched or not; mPage ends as the last match.
	 */
	private void searchQuick(ArrayList<Page> rList,String k){
		mDirList.clear();
		for(Page page : list_quick){
			
			if(getCondition(page, k)){
				if(!isExist(rList, page)){
					rList.add(page);
				}
				mPage = page ;
				isCurentPage = true ;
			}
			
			mDirList.add(page);
		}
	}
	
	/**
	 * Stops at the first matching page, so mPage is that page. mDirList is only cleared here,
	 * never refilled.
	 */
	private void searchOther(ArrayList<Page> rList,String k){
		mDirList.clear();
		for(Page page : list_other){
			
			if(getCondition(page, k)){
				if(!isExist(rList, page)){
					rList.add(page);
				}
				mPage = page ;
				isCurentPage = true ;
			}else{
				continue ;
			}
			
			break ;
		}
	}
	
	/**
	 * tempList holds the current category's pages. Once isCurentPage is true, the first category
	 * whose loop ends with mDirList empty copies them in, and later categories cannot replace
	 * them. Example: with the flag false on entry and matches A and B in the second category,
	 * mPage is B and mDirList holds that category's pages.
	 */
	private void searchMaintenance(ArrayList<Page> rList,String k){
		ArrayList<Page> tempList = new ArrayList<Page>();//临时目录列表
		mDirList.clear();
		for(Category cate : list_maintence){
			tempList.clear();
			for(Page page : cate.getPage()){
				
				if(getCondition(page, k)){
					mPage = page ;
					if(!isExist(rList, page)){
						rList.add(page);
					}
					isCurentPage = true ;
				}
				
				tempList.add(page);
			}
			
			if(isCurentPage && mDirList.isEmpty()){
				mDirList.addAll(tempList);
			}
		}
	}
	/**
	 * Same rule as searchMaintenance, applied to each subcategory of every top category; mDirList
	 * gets one subcategory's pages.
	 */
	private void searchUser(ArrayList<Page> rList,String k){
		ArrayList<Page> tempList = new ArrayList<Page>();//临时目录列表
		mDirList.clear();
		for(Category c : list_user){
			for(Category subcate : c.getSubcategory()){
				tempList.clear();
				for(Page page : subcate.getPage()){
					
					if(getCondition(page, k)){
						mPage = page ;
						if(!isExist(rList, page)){
							rList.add(page);
						}
						isCurentPage = true ;
					}
					
					tempList.add(page);
				}
				
				if(isCurentPage && mDirList.isEmpty()){
					mDirList.addAll(tempList);
				}
			}
		}
	}
	/**
	 * Same walk and mDirList rule as searchMaintenance, over the car-class categories.
	 */
	private void searchClass(ArrayList<Page> rList,String k){
		ArrayList<Page> tempList = new ArrayList<Page>();//临时目录列表
		mDirList.clear();
		for(Category cate : list_carClass){
			tempList.clear();
			for(Page page : cate.getPage()){
				
				if(getCondition(page, k)){
					mPage = page ;
					if(!isExist(rList, page)){
						rList.add(page);
					}
					isCurentPage = true ;
				}
				
				tempList.add(page);
			}
			
			if(isCurentPage && mDirList.isEmpty()){
				mDirList.addAll(tempList);
			}
			
		}
	}
	
	/**
	 * Same walk and mDirList rule as searchMaintenance, over the emergency categories.
	 */
	private void searchEmergency(ArrayList<Page> rList,String k){
		ArrayList<Page> tempList = new ArrayList<Page>();//临时目录列表
		mDirList.clear();
		for(Category cate : list_emergency){
			tempList.clear();
			for(Page page : cate.getPage()){
				
				if(getCondition(page, k)){
					mPage = page ;
					if(!isExist(rList, page)){
						rList.add(page);
					}
					isCurentPage = true ;
				}
				
				tempList.add(page);
			}
			
			if(isCurentPage && mDirList.isEmpty()){
				mDirList.addAll(tempList);
			}
			
		}
	}
	
	/**
	 * Linear scan comparing resource ids, so two Page objects with equal ids count as the same
	 * entry.
	 */
	private boolean isExist(ArrayList<Page> result,Page page){
		boolean a = false ;
		for(Page p : result){
			if(p.getResource_id().equals(page.getResource_id())){
				a = true ;
				break ;
			}
		}
		return a ;
	}
	
	public String getParent() {
		return parent;
	}
	
	/**
	 * Returns the live list; the next search clears and refills it under the caller.
	 */
	public ArrayList<Page> getmDirList() {
		return mDirList;
	}
	
	/*********** 通过id查询手册 ***************/
	public Page findPageById(String k){
		// isCurentPage and mPage are reset once here, so an id that matches nothing gives null.
		// Each later section is searched only when the earlier ones found nothing, so the flag
		// starts false for each of them. parent names the section of the hit.
		parent = null ;
		ArrayList<Page> list = new ArrayList<Page>();
		isCurentPage = false ;
		mPage = null ;
		//搜索quick-guide
		searchQuick(list, k);
		if(isCurentPage){
			parent = "quick" ;
			return mPage ;
			//搜索maintien
		}else{
			searchMaintenance(list, k);
			if(isCurentPage){
				parent = "maintain" ;
				return mPage ;
				//搜索user
			}else{
				searchUser(list, k);
				if(isCurentPage){
					parent = "manual" ;
					return mPage ;
					//搜索car-class
				}else{
					searchClass(list, k);
					if(isCurentPage){
						parent = "carclass" ;
						return mPage ;
						//搜索emergency-service
					}else{
						searchEmergency(list, k);
						if(isCurentPage){
							parent = "emergency";
							return mPage ;
						}else{
							//搜索other resource
							searchOther(list, k);
							return mPage ;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Builds ROOT_PATH + key + "/category.xml" and reports whether that file exists. A null key
	 * becomes the text "null" in the path.
	 */
	public boolean isPackExist(String key){
		LogUtil.Log(R.string.log_checkpack);
		String path = BaseConst.ROOT_PATH+key+"/category.xml" ;
		File file = new File(path);
		return file.exists();
	}

	/********** getter and setter *********/

	public ArrayList<String> getList_pic_path() {
		return list_pic_path;
	}
	/**
	 * The getters that call resolve may clear and reparse every list before returning, so a list
	 * obtained earlier can change under its holder.
	 */
	public ArrayList<Page> getList_quick() {
		resolve();
		return list_quick;
	}
	/**
	 * Setters keep the caller's list object itself; later destroy and decodeXml calls modify that
	 * object.
	 */
	public void setList_quick(ArrayList<Page> list_quick) {
		this.list_quick = list_quick;
	}
	public ArrayList<Category> getList_maintence() {
		resolve();
		return list_maintence;
	}
	public void setList_maintence(ArrayList<Category> list_maintence) {
		this.list_maintence = list_maintence;
	}
	public ArrayList<Category> getList_user() {
		resolve();
		return list_user;
	}
	public void setList_user(ArrayList<Category> list_user) {
		this.list_user = list_user;
	}
	public void setList_pic_path(ArrayList<String> list_pic_path) {
		this.list_pic_path = list_pic_path;
	}
	public ArrayList<Category> getList_CarClass() {
		resolve();
		return list_carClass;
	}
	public void setList_CarClass(ArrayList<Category> list_carClass) {
		this.list_carClass = list_carClass;
	}
	public ArrayList<Category> getList_Emergency() {
		resolve();
		return list_emergency;
	}
	public void setList_Emergency(ArrayList<Category> list_emergency) {
		this.list_emergency = list_emergency;
	}
	public ArrayList<InterPic> getList_interpic_car() {
		resolve();
		return list_interpic_car;
	}
	/**
	 * Stores into list_interpic_car, the same field setList_interpic_car writes.
	 */
	public void setList_interpic(ArrayList<InterPic> list_interpic_car) {
		this.list_interpic_car = list_interpic_car;
	}
	/**
	 * Returns the list without calling resolve, so it stays as the last parse left it.
	 */
	public ArrayList<InterPic> getList_interpic_html() {
		return list_interpic_html;
	}
	public void setList_interpic_car(ArrayList<InterPic> list_interpic_car) {
		this.list_interpic_car = list_interpic_car;
	}
	public ArrayList<CarVideo> getList_video() {
		resolve();
		return list_video;
	}
	public void setList_video(ArrayList<CarVideo> list_video) {
		this.list_video = list_video;
	}
	
	
}
