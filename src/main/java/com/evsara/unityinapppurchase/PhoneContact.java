package com.evsara.unityinapppurchase;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;

/**
 * One phone number of the phone's contacts, as IabPlugin.getContactsList sends it to Unity.
 */
public class PhoneContact {
	public String name;
	public String number;

	static ArrayList<PhoneContact> getContacts(Context context) {
		ArrayList<PhoneContact> contacts = new ArrayList<PhoneContact>();
		Cursor cursor = context.getContentResolver().query(Phone.CONTENT_URI, new String[] { Phone.DISPLAY_NAME, Phone.NUMBER }, null, null, null);
		// Android may give no cursor at all, as when no contacts provider answers.
		if (cursor == null) {
			return contacts;
		}
		try {
			while (cursor.moveToNext()) {
				PhoneContact contact = new PhoneContact();
				contact.name = cursor.getString(0);
				contact.number = cursor.getString(1);
				contacts.add(contact);
			}
		} finally {
			cursor.close();
		}
		return contacts;
	}

	static String toJson(ArrayList<PhoneContact> contacts) {
		return IabPlugin.getGson().toJson(contacts);
	}
}
