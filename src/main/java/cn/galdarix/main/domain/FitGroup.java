/*
 * Serializable bean for one group entry, made of five strings: id, name, repeat, duration and
 * schaid.
 */
package cn.galdarix.main.domain;

import java.io.Serializable;

public class FitGroup implements Serializable {

	private String id;
	private String name;
	/**
	 * repeat and duration are kept as text and are neither parsed nor validated here.
	 */
	private String repeat;
	private String duration;
	private String schaid;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRepeat() {
		return repeat;
	}

	public void setRepeat(String repeat) {
		this.repeat = repeat;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public String getSchaid() {
		return schaid;
	}

	public void setSchaid(String schaid) {
		this.schaid = schaid;
	}
}
