// Stand-in for the Baidu map SDK, written for this project: a point of interest tapped on the map (the plain map has none).
package com.baidu.mapapi.map;

public class MapPoi {
}
