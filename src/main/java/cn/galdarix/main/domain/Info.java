/*
 * Serializable record of public fields that pairs an author's identity with one entry's text,
 * timing, location, media and counters; it has no logic, so callers fill and read the fields
 * directly.
 */
package cn.galdarix.main.domain;

import java.io.Serializable;
import java.util.ArrayList;

public class Info implements Serializable {

	public int id;

	public String uid;

	public String nick;

	public String avatar;

	public int gender;

	public boolean isNice;

	public String time;

	public String day;

	public String month;

	public String content;

	public String location;

	public String video;

	public int niceCount;

	public int commentCount;

	public ArrayList<String> photos;

}
