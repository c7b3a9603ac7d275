/*
 * Derives an identifier for the device owner from the first Google account on the device.
 * getAccountHash takes that account's name, drops everything from the @ onward, encodes the rest
 * with XorCodec using a salt string resource, and returns the MD5 of the result as hex.
 */
package com.draviria.remote.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountsException;
import android.content.Context;
import android.text.TextUtils;

import com.draviria.remote.phone.R;
import com.draviria.remote.billing2.XorCodec;

import java.math.BigInteger;
import java.security.MessageDigest;

public class AccountHasher {

	private static Account findGoogleAccount(AccountManager accountManager) {
		final String sType = "com.google";
		Account[] googleAccs = accountManager.getAccountsByType(sType);
		if (googleAccs.length > 0) {
			return googleAccs[0];
		}
		return null;
	}

	public static String getAccountHash(Context context) throws AccountsException {
		String account = getAccountName(context);
		if (TextUtils.isEmpty(account)) {
			// Thrown when there is no Google account or the part of its name before the @ is
			// empty.
			throw new AccountsException();
		}
		final String encoded = XorCodec.encode(account, context.getString(R.string.account_salt_key));
		return AccountHasher.md5(encoded);
	}

	@Deprecated
	public static String md5(String s) {
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
			digest.update(s.getBytes(), 0, s.length());
			// BigInteger.toString(16) drops leading zeros, so a digest whose first byte is 0x0a
			// gives 31 hex digits, where md5Hex pads to 32.
			return new BigInteger(1, digest.digest()).toString(16);
		}
		catch (Exception ignored) {
		}
		// An empty string is returned if the digest can't be computed.
		return "";
	}

	private static String getAccountName(Context context) {
		AccountManager am = AccountManager.get(context);
		Account account = findGoogleAccount(am);
		if (account != null) {
			return stripDomain(account.name);
		}
		return null;
	}

	public static String md5Hex(String s) {
		final String MD5 = "MD5";
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest.getInstance(MD5);
			digest.update(s.getBytes());
			return String.format("%032x", new BigInteger(1, digest.digest()));
		}
		catch (Exception ignored) {
		}
		return "";
	}

	private static String stripDomain(String account) {
		if (!TextUtils.isEmpty(account)) {
			int i = account.indexOf("@");
			if (i != -1) {
				// For example name@domain becomes name; a name without an @ is returned unchanged.
				account = account.substring(0, i);
			}
		}
		return account;
	}
}
