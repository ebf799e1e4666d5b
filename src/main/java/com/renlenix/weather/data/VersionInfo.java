/*
 * Holds a latest version number and a list of bad version numbers, which can also be read or
 * written as one comma-separated string.
 */
package com.renlenix.weather.data;

import java.util.ArrayList;
import java.util.List;

public class VersionInfo {

	private int latestVersion;
	private List<Integer> badVersions = new ArrayList<Integer>();

	public VersionInfo() {
		super();
	}

	public VersionInfo(int latestVersion, String badVersionsString) {
		super();

		setLatestVersion(latestVersion);
		setBadVersionsString(badVersionsString);
	}

	public int getLatestVersion() {
		return latestVersion;
	}

	public void setLatestVersion(int latestVersion) {
		this.latestVersion = latestVersion;
	}

	public List<Integer> getBadVersions() {
		return badVersions;
	}

	/**
	 * Joins with commas and no spaces, e.g. [3, 7] gives "3,7"; an empty list gives an empty
	 * string.
	 */
	public String getBadVersionsString() {
		StringBuffer sb = new StringBuffer();
		boolean first = true;
		for (Integer v : badVersions) {
			if (!first)
				sb.append(",");
			sb.append(v.intValue());
			first = false;
		}
		return sb.toString();
	}

	/**
	 * Replaces the list contents; a token with spaces or letters, as in "3, 7", makes parseInt
	 * throw NumberFormatException, leaving only the earlier tokens.
	 */
	public void setBadVersionsString(String badVersionsString) {
		badVersions.clear();

		if (badVersionsString == null || badVersionsString.length() <= 0)
			return;

		String[] toks = badVersionsString.split(",");
		for (String s : toks)
			badVersions.add(Integer.parseInt(s));
	}

	/**
	 * Stores the given list itself, so a later setBadVersionsString clears and refills the
	 * caller's list.
	 */
	public void setBadVersions(List<Integer> badVersions) {
		this.badVersions = badVersions;
	}

}
