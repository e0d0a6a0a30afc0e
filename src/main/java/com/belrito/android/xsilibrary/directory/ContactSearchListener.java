package com.belrito.android.xsilibrary.directory;

import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.model.Contact;

import java.util.ArrayList;

public interface ContactSearchListener {
	void onPartialResult(ArrayList<Contact> contacts, String searchString);

	void onSearchResult(ArrayList<Contact> contacts, String searchString);

	void onError(XsiException e);
}
