package com.belrito.android.xsilibrary.directory;

import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.model.Contact;

import java.util.ArrayList;

/**
 * Told about a directory search of XsiClient: each page as it arrives, then the whole result,
 * or the error that ended it.
 */
public interface SearchListener {
	void onDirectorySearchResults(ArrayList<Contact> contacts, String searchString);

	void onSearchComplete(ArrayList<Contact> contacts, String searchString);

	void onSearchError(XsiException e);
}
