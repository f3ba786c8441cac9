/*
 * Mutable public-field record of one video: title, path, size, duration, ID.
 */
package cn.galdarix.main.domain;

public class VideoEntity {

	public String title;
	public String filePath;
	public int size;
	public int duration;
	public int ID;
}
