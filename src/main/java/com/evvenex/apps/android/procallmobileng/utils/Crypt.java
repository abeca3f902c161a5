/*
 * One key is derived from the seed at construction and kept, with a single SecureRandom, for all
 * later calls. encrypt and decrypt share one layout: IV first, then the cipher output, all as
 * Base64. Text written with one seed therefore reads back only with a Crypt built from the same
 * seed.
 */
package com.evvenex.apps.android.procallmobileng.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encrypts the stored password: AES-GCM with a key derived (SHA-256) from the seed, a random IV in
 * front of the cipher text, Base64 as text.
 */
public class Crypt
{
	private static final Logger LOG = LoggerFactory.getLogger(Crypt.class);
	/**
	 * Twelve bytes is the usual GCM nonce size; decrypt takes exactly this many leading bytes as
	 * the IV.
	 */
	private static final int IV_LENGTH = 12;

	@Nonnull
	private final SecretKeySpec key;
	@Nonnull
	private final SecureRandom random = new SecureRandom();

	public Crypt(@Nonnull String seed)
	{
		try
		{
			// SHA-256 yields 32 bytes, so the key is AES-256, and the same seed always gives the
			// same key.
			key = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8)), "AES");
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}

	@Nonnull
	public String encrypt(@Nonnull String plainText)
	{
		try
		{
			final byte[] iv = new byte[IV_LENGTH];
			random.nextBytes(iv);
			final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			// The cipher appends a 128-bit tag, so "abc" (3 bytes) encrypts to 19 bytes, 31 with
			// the IV, and 44 Base64 characters.
			cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
			final byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
			final byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
			System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
			return Base64.getEncoder().encodeToString(result);
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** Null when the text was not encrypted with this seed (e.g. after a reinstall); "" stays "". */
	@Nullable
	public String decrypt(@Nonnull String encryptedText)
	{
		if (encryptedText.isEmpty())
		{
			return "";
		}
		try
		{
			final byte[] data = Base64.getDecoder().decode(encryptedText);
			final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			// Input shorter than the IV makes the spec throw IllegalArgumentException, and a wrong
			// key or altered data fails the tag check with AEADBadTagException; both end in null.
			cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, data, 0, IV_LENGTH));
			return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
		}
		catch (GeneralSecurityException | IllegalArgumentException e)
		{
			LOG.warn("Stored text could not be decrypted: " + e);
			return null;
		}
	}
}
