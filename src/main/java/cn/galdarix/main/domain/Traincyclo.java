/*
 * Serializable bean that holds an entry's identifier, image path, name, content and type as
 * strings. Every property has a plain getter and setter with no checks, so any value, null
 * included, is stored and returned unchanged. Callers fill and read it as a carrier; there is no
 * logic. The field names start with capitals, and the accessor names follow that casing.
 */
package cn.galdarix.main.domain;

import java.io.Serializable;

public class Traincyclo implements Serializable {
	private String TraincycloId;
	private String TraincycloImgPath;
	private String TraincycloName;
	private String Traincyclocontent;
	private String Traintype;

	public String getTraincycloId() {
		return TraincycloId;
	}

	public void setTraincycloId(String TraincycloId) {
		this.TraincycloId = TraincycloId;
	}

	public String getTraintype() {
		return Traintype;
	}

	public void setTraintype(String Traintype) {
		this.Traintype = Traintype;
	}

	public String getTraincycloName() {
		return TraincycloName;
	}

	public void setTraincycloName(String TraincycloName) {
		this.TraincycloName = TraincycloName;
	}

	public String getTraincyclocontent() {
		return Traincyclocontent;
	}

	public void setTraincyclocontent(String Traincyclocontent) {
		this.Traincyclocontent = Traincyclocontent;
	}

	public String getTraincycloImgPath() {
		return TraincycloImgPath;
	}

	public void setTraincycloImgPath(String TraincycloImgPath) {
		this.TraincycloImgPath = TraincycloImgPath;
	}

}
