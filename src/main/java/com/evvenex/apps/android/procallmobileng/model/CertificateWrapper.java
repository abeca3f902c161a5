/*
 * Exposes the details of a single X509Certificate as display strings. Each subject and issuer
 * getter re-parses the distinguished name string into a Bouncy Castle X500Name and returns the
 * first value of one attribute type, or null when the name lacks that type. The byte-valued
 * getters (public key modulus, signature, fingerprint) turn raw data into hex and pass it through
 * prettyBytes, which upper-cases it and splits it into space-separated groups of eight characters.
 * The wrapper holds only the certificate, set once in the constructor, and recomputes every value
 * on each call.
 */
package com.evvenex.apps.android.procallmobileng.model;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.util.encoders.Hex;

/**
 * Wrapper around an X509Certificate so that a user can view its details.
 */
public class CertificateWrapper {
    /**
     * The only state. Because it is final, every getter reads the same certificate.
     */
    @Nonnull
    private final X509Certificate certificate;

    public CertificateWrapper(@Nonnull X509Certificate certificate) {
        this.certificate = certificate;
    }

    @Nullable
    public String getSubjectCountry() {
        // The name is parsed from its string form on every call rather than cached, so repeated
        // calls repeat the parse.
        X500Name x500name = new X500Name(certificate.getSubjectDN().getName());
        // getRDNs gives an empty array when the attribute type is absent, which is the case the
        // length check turns into null.
        RDN cnStr[] = x500name.getRDNs(BCStyle.C);
        if (cnStr.length > 0) {
            // Only the first matching RDN and its first value are used, so a name listing two
            // entries of one type returns the one listed first. IETFUtils.valueToString renders
            // the value in string form, with special characters escaped.
            return IETFUtils.valueToString(cnStr[0].getFirst().getValue());
        }
        return null;
    }

    @Nullable
    public String getSubjectProvince() {
        // Same lookup as the country getter, keyed on the state or province attribute.
        X500Name x500name = new X500Name(certificate.getSubjectDN().getName());
        RDN cnStr[] = x500name.getRDNs(BCStyle.ST);
        if (cnStr.length > 0) {
            return IETFUtils.valueToString(cnStr[0].getFirst().getValue());
        }
        return null;
    }

    @Nullable
    public String getSubjectCity() {
        X500Name x500name = new X500Name(certificate.getSubjectDN().getName());
        RDN cnStr[] = x500name.getRDNs(BCStyle.L);
        if (cnStr.length > 0) {
            return IETFUtils.valueToString(cnStr[0].getFirst().getValue());
        }
        return null;
    }

    @Nullable
    public String getSubjectCompany() {
        X500Name x500name = new X500Name(certificate.getSubjectDN().getName());
        RDN cnStr[] = x500name.getRDNs(BCStyle.O);
        if (cnStr.length > 0) {
            return IETFUtils.valueToString(cnStr[0].getFirst().getValue());
        }
        return null;
    }

    @Nullable
    public String getSubjectDepartment() {
        X500Name x500name = new X500Name(certificate.getSubjectDN().getName());
        RDN cnStr[] = x500name.getRDNs(BCStyle.OU);
        if (cnStr.length > 0) {
            return IETFUtils.valueToString(cnStr[0].getFirst().getValue());
        }
        return null;
    }

    @Nullable
    public String getSubjectCommonName() {
        X500Name x500name = new X500Name(certificate.getSubjectDN().getName());
        RDN cnStr[] = x500name.getRDNs(BCStyle.CN);
        if (cnStr.length > 0) {
            return IETFUtils.valueToString(cnStr[0].getFirst().getValue());
        }
        return null;
    }

    @Nullable
    public String getSubjectEmail() {
        X500Name x500name = new X500Name(certificate.getSubjectDN().getName());
        // The address is looked up as an attribute of the DN itself, so an e-mail held elsewhere
        // in the certificate is not found here and null is returned.
        RDN cnStr[] = x500name.getRDNs(BCStyle.EmailAddress);
        if (cnStr.length > 0) {
            return IETFUtils.valueToString(cnStr[0].getFirst().getValue());
        }
        return null;
    }

    @Nullable
    public String getIssuerCountry() {
        // The issuer getters mirror the subject getters above but parse getIssuerDN, so a
        // self-signed certificate gives the same values from both families.
        X500Name x500name = new X500Name(certificate.getIssuerDN().getName());
        RDN cnStr[] = x500name.getRDNs(BCStyle.C);
        if (cnStr.length > 0) {
            return IETFUtils.valueToString(cnStr[0].getFirst().getValue());
        }
        return null;
    }

    @Nullable
    public String getIssuerProvince() {
        X500Name x500name = new X500Name(certificate.getIssuerDN().getName());
        RDN cnStr[] = x500name.getRDNs(BCStyle.ST);
        if (cnStr.length > 0) {
            return IETFUtils.valueToString(cnStr[0].getFirst().getValue());
        }
        return null;
    }

    @Nullable
    public String getIssuerCity() {
        X500Name x500name = new X500Name(certificate.getIssuerDN().getName());
        RDN cnStr[] = x500name.getRDNs(BCStyle.L);
        if (cnStr.length > 0) {
            return IETFUtils.valueToString(cnStr[0].getFirst().getValue());
        }
        return null;
    }

    @Nullable
    public String getIssuerCompany() {
        X500Name x500name = new X500Name(certificate.getIssuerDN().getName());
        RDN cnStr[] = x500name.getRDNs(BCStyle.O);
        if (cnStr.length > 0) {
            return IETFUtils.valueToString(cnStr[0].getFirst().getValue());
        }
        return null;
    }

    @Nullable
    public String getIssuerDepartment() {
        X500Name x500name = new X500Name(certificate.getIssuerDN().getName());
        RDN cnStr[] = x500name.getRDNs(BCStyle.OU);
        if (cnStr.length > 0) {
            return IETFUtils.valueToString(cnStr[0].getFirst().getValue());
        }
        return null;
    }

    @Nullable
    public String getIssuerCommonName() {
        X500Name x500name = new X500Name(certificate.getIssuerDN().getName());
        RDN cnStr[] = x500name.getRDNs(BCStyle.CN);
        if (cnStr.length > 0) {
            return IETFUtils.valueToString(cnStr[0].getFirst().getValue());
        }
        return null;
    }

    @Nullable
    public String getIssuerEmail() {
        X500Name x500name = new X500Name(certificate.getIssuerDN().getName());
        RDN cnStr[] = x500name.getRDNs(BCStyle.EmailAddress);
        if (cnStr.length > 0) {
            return IETFUtils.valueToString(cnStr[0].getFirst().getValue());
        }
        return null;
    }

    @Nonnull
    public String getPublicKey() {
        String result = "";
        try {
            PublicKey pbk = certificate.getPublicKey();

            // the modulus is read via reflection on the concrete key class
            Method getModulus = pbk.getClass().getDeclaredMethod("getModulus");
            // getDeclaredMethod sees only methods declared by the key's own class. If none named
            // getModulus exists, NoSuchMethodException is caught below and the empty string is
            // returned.
            BigInteger publicKey = (BigInteger) getModulus.invoke(pbk);
            if (publicKey == null) return result;

            // toString(16) gives lower-case hex without leading zeros, so a modulus of 0x0A1B
            // prints as "a1b", which prettyBytes turns into "A1B".
            return prettyBytes(publicKey.toString(16));
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Nonnull
    public String getPublicKeyParam() {
        return "";
    }

    @Nonnull
    public String getSignature() {
        // Each signature byte becomes two hex characters, so a 256-byte signature gives 512
        // characters in 64 groups of eight.
        return prettyBytes(Hex.toHexString(certificate.getSignature()));
    }

    @Nonnull
    public String getSignatureAlgParams() {
        try {
            byte[] sigAlgParams = certificate.getSigAlgParams();
            // Returns "" both when the algorithm carries no parameters and, just below, when they
            // encode an ASN.1 NULL, so callers cannot tell these cases apart.
            if (sigAlgParams == null) return "";
            ASN1Primitive algValue = ASN1Primitive.fromByteArray(sigAlgParams);
            if (algValue instanceof DERNull) return "";
            else return algValue.toString();
        } catch (IOException e) {
            // Parameter bytes that fail to parse end here and also yield "".
            e.printStackTrace();
        }
        return "";
    }

    @Nullable
    public String getFingerPrint() {
        try {
            // The fingerprint is the SHA-1 of the certificate's DER encoding: 20 bytes, shown as
            // 40 hex characters in five groups of eight. Null is returned if the digest or the
            // encoding fails.
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(certificate.getEncoded());
            return prettyBytes(Hex.toHexString(md.digest()));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Nonnull
    private String prettyBytes(@Nonnull String bInput) {
        String bytes = bInput.toUpperCase();
        StringBuilder sb = new StringBuilder(bytes);
        // insert a space after every group of 8 characters
        for (int i=8; i < bytes.length() + (bytes.length() - 1)/8; i+=8) {
            sb.insert(i, ' ');
            // The extra increment steps over the space just inserted, so each pass advances 9
            // positions in the growing builder: 8 characters plus the space.
            i++;
        }
        return sb.toString();
    }


    @Nonnull
    public X509Certificate getCertificate() {
        // Returns the wrapped instance itself, so callers share the same certificate object.
        return certificate;
    }
}
