/*
 * Serializable wrapper that holds a FitGroup list reference as given, so the whole list can be
 * passed as one object.
 */
package cn.galdarix.main.domain;

import java.io.Serializable;
import java.util.List;

public class ListForIntent implements Serializable {

	private List<FitGroup> dataList;

	public List<FitGroup> getDataList() {
		return dataList;
	}

	public void setDataList(List<FitGroup> dataList) {
		this.dataList = dataList;
	}
	
}
