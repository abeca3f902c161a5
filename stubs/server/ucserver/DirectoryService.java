package ucserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.evvenex.asn.AsnFindContactsArgument;
import com.evvenex.asn.AsnFindContactsOperation;
import com.evvenex.asn.AsnFindContactsResult;
import com.evvenex.asn.AsnGetContactByEntryIDOperation;
import com.evvenex.asn.AsnNetDatabaseContact;
import com.evvenex.asn.AsnNetDatabaseContactID;
import com.evvenex.asn.AsnNetDatabaseFindOptionIFlags;
import com.evvenex.asn.AsnNetDatabaseFindOptions;
import com.evvenex.asn.AsnOptionalParam;
import com.evvenex.asn.AsnOptionalParamChoice;
import com.evvenex.asn.AsnOptionalParameters;
import com.evvenex.asn.AsnRequestContactImageOperation;
import com.evvenex.asn.AsnRequestContactImageResult;
import com.evvenex.asn.AsnRequestLargeProfileImageOperation;
import com.evvenex.asn.AsnRequestLargeProfileImageResult;
import com.evvenex.asnconnector.util.AsnOptionalParamUtil;
import com.google.gson.JsonObject;

/**
 * Server replacement (a stand-in for the real communication server): the directory of the data file's contacts.
 * asnFindContacts matches a name (with * as wildcard, case-insensitive; the last name, or with EMULTIFIELDNAME every
 * name field and each word of the display name) and a phone number (its digits, with * as wildcard) against the
 * server's users, the other contacts or both as the flags say, up to iMaxNumEntries, a page at iPageOffset of
 * iPageSize. Users with a photo carry its hash; asnRequestContactImage / asnRequestLargeProfileImage send the photo
 * unless the client already has that hash. asnGetContactByEntryID looks a contact up by its ids.
 */
public class DirectoryService implements Domain
{
	/** The optional parameter of a contact that holds the hash of its photo. */
	static final String PHOTO_HASH = "JpegPhotoHash";

	private Directory directory;
	private final Map<Directory.User, String> photoHashes = new HashMap<>();

	@Override
	public void register(UcServer server, Operations operations)
	{
		directory = server.directory();
		for (Directory.User user : directory.users)
		{
			if (user.photo != null)
			{
				String hash = sha1(Base64.getDecoder().decode(user.photo));
				photoHashes.put(user, hash);
				AsnOptionalParameters params = user.contact.getOptionalParams() == null ? new AsnOptionalParameters() : user.contact.getOptionalParams();
				AsnOptionalParam hashParam = new AsnOptionalParam();
				hashParam.setKey(PHOTO_HASH);
				Asn.with(hashParam.getValue(), "binarydata", Base64.getEncoder().encodeToString(hash.getBytes(StandardCharsets.UTF_8)));
				params.add(hashParam);
				user.contact.setOptionalParams(params);
			}
		}
		operations.register(AsnFindContactsOperation::new, this::find);
		operations.register(AsnGetContactByEntryIDOperation::new, (session, argument) ->
		{
			AsnNetDatabaseContact contact = directory.contact(Asn.get(argument, "u8sEntryID"), Asn.get(argument, "u8sEntryIDDB"), Asn.get(argument, "u8sEntryIDStore"));
			if (contact == null)
			{
				throw new Operations.Failure(0, "no contact with this entry id");
			}
			JsonObject result = new JsonObject();
			result.add("contact", server.gson.toJsonTree(contact));
			return result;
		});
		operations.register(AsnRequestContactImageOperation::new, (session, argument) ->
		{
			AsnNetDatabaseContactID id = Asn.get(argument, "netDatabaseContactID");
			AsnNetDatabaseContact contact = id == null ? null : directory.contact(id.getU8sEntryID(), id.getU8sEntryIDDB(), id.getU8sEntryIDStore());
			if (contact == null)
			{
				throw new Operations.Failure(0, "no such contact");
			}
			return photo(new AsnRequestContactImageResult(), directory.userBySip(contact.getU8sSIPAddress()), Asn.get(argument, "u8sKnownHash"));
		});
		operations.register(AsnRequestLargeProfileImageOperation::new, (session, argument) ->
		{
			Directory.User user = directory.userBySip(Asn.get(argument, "u8sContactID"));
			if (user == null)
			{
				throw new Operations.Failure(0, "no such user");
			}
			return photo(new AsnRequestLargeProfileImageResult(), user, Asn.get(argument, "u8sKnownHash"));
		});
	}

	/** Fills sImageData and u8sImageHash of either image result: no data where the client has the hash already. */
	private <R> R photo(R result, Directory.User user, String knownHash)
	{
		String hash = photoHashes.get(user);
		return hash == null ? result : Asn.with(result, "u8sImageHash", hash, "sImageData", hash.equals(knownHash) ? null : user.photo);
	}

	private AsnFindContactsResult find(Session session, AsnFindContactsArgument argument)
	{
		AsnNetDatabaseFindOptions options = Asn.get(argument, "findOptions");
		Integer flagValue = Asn.get(options, "iFlags");
		int flags = flagValue == null ? 0 : flagValue;
		Pattern name = glob(Asn.get(options, "u8sLastName"));
		String phoneQuery = Asn.get(options, "u8sPhoneNo");
		Pattern phone = glob(phoneQuery == null ? null : phoneQuery.replaceAll("[^0-9*]", ""));
		List<AsnNetDatabaseContact> found = new ArrayList<>();
		for (AsnNetDatabaseContact contact : directory.allContacts())
		{
			if (isUser(contact) ? has(flags, AsnNetDatabaseFindOptionIFlags.EONLYMETADIRECTORY) : has(flags, AsnNetDatabaseFindOptionIFlags.EONLYCTISERVERUSERS))
			{
				continue;
			}
			if ((name == null || matchesName(contact, name, has(flags, AsnNetDatabaseFindOptionIFlags.EMULTIFIELDNAME))) && (phone == null || matchesPhone(contact, phone)))
			{
				found.add(contact);
			}
		}
		Integer max = Asn.get(options, "iMaxNumEntries");
		int total = max != null && max > 0 ? Math.min(max, found.size()) : found.size();
		AsnOptionalParameters params = Asn.get(options, "optionalParams");
		int offset = Math.min(integer(params, "iPageOffset", 0), total);
		int size = integer(params, "iPageSize", total);
		AsnFindContactsResult result = new AsnFindContactsResult();
		for (AsnNetDatabaseContact contact : found.subList(offset, Math.min(total, offset + size)))
		{
			result.getContactList().add(contact);
			if (isUser(contact))
			{
				result.getListFoundRemoteContacts().add(contact);
			}
		}
		AsnOptionalParameters paging = new AsnOptionalParameters();
		paging.add(UcServer.param("iTotalResultCount", total));
		paging.add(UcServer.param("iPageOffset", offset));
		paging.add(UcServer.param("iPageSize", size));
		return Asn.with(result, "optionalParams", paging);
	}

	private boolean isUser(AsnNetDatabaseContact contact)
	{
		return directory.users.stream().anyMatch(each -> each.contact == contact);
	}

	private static boolean has(int flags, AsnNetDatabaseFindOptionIFlags flag)
	{
		return (flags & flag.getValue()) != 0;
	}

	private static int integer(AsnOptionalParameters params, String key, int otherwise)
	{
		AsnOptionalParamChoice value = AsnOptionalParamUtil.getParamValue(key, params);
		return value == null || value.getIntegerdata() == null ? otherwise : value.getIntegerdata();
	}

	/** The pattern of a query with * as wildcard, or null when it leaves nothing to match. */
	private static Pattern glob(String query)
	{
		if (query == null || query.replace("*", "").isBlank())
		{
			return null;
		}
		String regex = Arrays.stream(query.trim().split("\\*", -1)).map(Pattern::quote).collect(Collectors.joining(".*"));
		return Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	}

	private static boolean matchesName(AsnNetDatabaseContact contact, Pattern pattern, boolean multiField)
	{
		List<String> fields = new ArrayList<>(List.of(String.valueOf(contact.getU8sLastName())));
		if (multiField)
		{
			fields.addAll(List.of(String.valueOf(contact.getU8sFirstName()), String.valueOf(contact.getU8sDisplayName()), String.valueOf(contact.getU8sCompany())));
			fields.addAll(List.of(String.valueOf(contact.getU8sDisplayName()).split("[\\s,]+")));
		}
		return fields.stream().anyMatch(field -> pattern.matcher(field).matches());
	}

	private static boolean matchesPhone(AsnNetDatabaseContact contact, Pattern pattern)
	{
		for (String number : new String[] {contact.getU8sPhoneBusiness(), contact.getU8sPhoneBusiness2(), contact.getU8sPhoneMobile(), contact.getU8sPhoneHome(),
				contact.getU8sPhoneHome2(), contact.getU8sCompanyMainTelephoneNumber(), contact.getU8sAssistantTelephoneNumber(), contact.getU8sOtherTelephoneNumber(),
				contact.getU8sPrimaryTelephoneNumber(), contact.getU8sCarTelephoneNumber(), contact.getU8sRadioTelephoneNumber(), contact.getU8sPagerTelephoneNumber(),
				contact.getU8sCallbackTelephoneNumber()})
		{
			if (number != null && pattern.matcher(number.replaceAll("[^0-9]", "")).matches())
			{
				return true;
			}
		}
		return false;
	}

	private static String sha1(byte[] data)
	{
		try
		{
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(data));
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
