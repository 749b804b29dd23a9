/*
 * Adapts a decoded certificate structure, the Certificate held in tbsData, to the java.security
 * X509Certificate API, with a public key supplied separately. Each getter reads one field of
 * tbsData and converts it: name lists become an X500Principal through toPrincipal, time values
 * become a Date through toDate, and the extension list in usages feeds the OID sets, the extension
 * lookup and the basic-constraints query. Byte forms are made by measuring tbsData with a codec
 * and then writing into an array of exactly that size. verify chains getSigAlgName,
 * getTBSCertificate and getSignature into a JCA Signature check, and checkValidity compares a date
 * with getNotBefore and getNotAfter.
 */
package cert;

import asn1.UTCTime;
import cert2.Certificate;
import caltaren.BasicConstraints;
import caltaren.EmptyExtension;
import caltaren.Extension;
import codec.schema.ProtoMessageCodec;
import codec.schema.UnknownFieldsCodec;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import name.X500Attribute;

/**
 * Basic X509 certificate implementation.
 */
public class X509CertImpl extends X509Certificate
{
	/* Initialization Methods */

	private final Certificate tbsData;

	private final PublicKey publicKey;

	/**
	 * Both references are stored as given, with no null check; the key is returned unchanged by
	 * getPublicKey and is not derived from tbsData.
	 */
	public X509CertImpl( Certificate tbsData, PublicKey publicKey )
	{
		this.tbsData = tbsData;
		this.publicKey = publicKey;
	}

	/* X509Certificate Methods */

	/**
	 * {@inheritDoc}
	 *
	 * @see java.security.cert.X509Certificate#getVersion()
	 */
	@Override
	public int getVersion( )
	{
		// Maps the version enum to the 1-based number X509Certificate reports; any other value
		// falls through to 0, and a null version makes the switch throw NullPointerException.
		switch ( tbsData.version )
		{
		case V1:
			return 1;
		case V2:
			return 2;
		case V3:
			return 3;
		}

		return 0;
	}

	@Override
	public BigInteger getSerialNumber( )
	{
		return tbsData.serialNumber;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see java.security.cert.X509Certificate#getIssuerDN()
	 */
	@Override
	public Principal getIssuerDN( )
	{
		// The issuer name is built from tbsData.attributes, a list of attribute arrays that
		// toPrincipal flattens.
		return toPrincipal( tbsData.attributes );
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see java.security.cert.X509Certificate#getNotBefore()
	 */
	@Override
	public Date getNotBefore( )
	{
		// The start of validity is read from tbsData.subject through toDate, and checkValidity
		// uses it as its lower bound.
		return toDate( tbsData.subject );
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see java.security.cert.X509Certificate#getNotAfter()
	 */
	@Override
	public Date getNotAfter( )
	{
		// The end of validity is read from tbsData.issuer through toDate, and checkValidity uses
		// it as its upper bound.
		return toDate( tbsData.issuer );
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see java.security.cert.X509Certificate#getSubjectDN()
	 */
	@Override
	public Principal getSubjectDN( )
	{
		// The subject name is built from tbsData.extensionList in the same way as the issuer name.
		return toPrincipal( tbsData.extensionList );
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see java.security.cert.X509Certificate#getPublicKey()
	 */
	@Override
	public PublicKey getPublicKey( )
	{
		return publicKey;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see java.security.cert.X509Certificate#getIssuerUniqueID()
	 */
	@Override
	public boolean[] getIssuerUniqueID( )
	{
		// A null field gives null rather than an empty array.
		return tbsData.notBefore == null ? null : tbsData.notBefore.toBooleanArray( );
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see java.security.cert.X509Certificate#getSubjectUniqueID()
	 */
	@Override
	public boolean[] getSubjectUniqueID( )
	{
		return tbsData.notAfter == null ? null : tbsData.notAfter.toBooleanArray( );
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see java.security.cert.X509Extension#getCriticalExtensionOIDs()
	 */
	@Override
	public Set getCriticalExtensionOIDs( )
	{
		Set criticalExtensionOIDs = new HashSet( );
		// OIDs are rendered with format(true) into a HashSet, so two extensions with the same OID
		// give one entry and their order is not kept.
		for ( Extension extension : tbsData.usages )
		{
			if ( extension.critical )
				criticalExtensionOIDs.add( extension.oid.format( true ) );
		}

		return criticalExtensionOIDs;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see java.security.cert.X509Extension#hasUnsupportedCriticalExtension()
	 */
	@Override
	public boolean hasUnsupportedCriticalExtension( )
	{
		for ( Extension extension : tbsData.usages )
		{
			// Only a critical extension decoded as EmptyExtension counts as unsupported; a
			// non-critical EmptyExtension is ignored.
			if ( extension.critical && extension instanceof EmptyExtension )
				return true;
		}

		return false;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see java.security.cert.X509Extension#getNonCriticalExtensionOIDs()
	 */
	@Override
	public Set getNonCriticalExtensionOIDs( )
	{
		Set nonCriticalExtensionOIDs = new HashSet( );
		for ( Extension extension : tbsData.usages )
		{
			if ( !extension.critical )
				nonCriticalExtensionOIDs.add( extension.oid.format( true ) );
		}

		return nonCriticalExtensionOIDs;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see java.security.cert.X509Extension#getExtensionValue(java.lang.String)
	 */
	@Override
	public byte[] getExtensionValue( String oid )
	{
		// Returns the value of the first extension whose oid equals the argument, or null when
		// none matches or usages is empty.
		for ( Extension extension : tbsData.usages )
		{
			if ( extension.oid.equals( oid ) )
				return extension.getValue( );
		}

		return null;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see java.security.cert.X509Certificate#getBasicConstraints()
	 */
	@Override
	public int getBasicConstraints( )
	{
		for ( Extension extension : tbsData.usages )
		{
			if ( extension instanceof BasicConstraints )
			{
				BasicConstraints basicConstraints = (BasicConstraints) extension;

				// Only the first BasicConstraints extension is used: ca false gives -1, ca true
				// with pathLength 2 gives 2, and ca true with pathLength -1 gives
				// Integer.MAX_VALUE.
				return !basicConstraints.ca ? -1
						: basicConstraints.pathLength < 0 ? Integer.MAX_VALUE
								: basicConstraints.pathLength;
			}
		}

		// With no BasicConstraints extension the certificate is reported as not a CA.
		return -1;
	}

	@Override
	public boolean[] getKeyUsage( )
	{
		return null;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see java.security.cert.X509Certificate#getSigAlgName()
	 */
	@Override
	public String getSigAlgName( )
	{
		// verify passes this name straight to Signature.getInstance, so it must be an algorithm
		// name the JCA providers know.
		return tbsData.publicKeyInfo.description;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see java.security.cert.X509Certificate#getSigAlgOID()
	 */
	@Override
	public String getSigAlgOID( )
	{
		return tbsData.publicKeyInfo.oid.format( true );
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see java.security.cert.X509Certificate#getSigAlgParams()
	 */
	@Override
	public byte[] getSigAlgParams( )
	{
		return tbsData.publicKeyInfo.encode( );
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see java.security.cert.X509Certificate#getSignature()
	 */
	@Override
	public byte[] getSignature( )
	{
		return tbsData.signature.toByteArray( );
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see java.security.cert.X509Certificate#getTBSCertificate()
	 */
	@Override
	public byte[] getTBSCertificate( )
	{
		// measure gives the exact encoded length, so score fills the array from offset 0 with no
		// spare bytes, as long as tbsData does not change between the two calls.
		byte[] data = new byte[ ProtoMessageCodec.CODEC.measure( tbsData ) ];
		ProtoMessageCodec.CODEC.score( tbsData, data, 0 );

		return data;
	}

	/* The Following are Generic X509Certificate Methods */

	/**
	 * {@inheritDoc}
	 *
	 * @see java.security.cert.X509Certificate#checkValidity()
	 */
	@Override
	public void checkValidity( ) throws CertificateExpiredException, CertificateNotYetValidException
	{
		// Checks against the current system time.
		checkValidity( new Date( ) );
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see java.security.cert.X509Certificate#checkValidity(java.util.Date)
	 */
	@Override
	public void checkValidity( Date date ) throws CertificateExpiredException, CertificateNotYetValidException
	{
		// Both bounds are inclusive: with start 1000 ms and end 5000 ms, the dates 1000 and 5000
		// pass, 999 throws CertificateNotYetValidException and 5001 throws
		// CertificateExpiredException.
		if ( date.getTime( ) < getNotBefore( ).getTime( ) )
			throw new CertificateNotYetValidException( );
		else if ( date.getTime( ) > getNotAfter( ).getTime( ) )
			throw new CertificateExpiredException( );
	}

	@Override
	public byte[] getEncoded( )
	{
		// The same measure-then-write pattern as getTBSCertificate, but with UnknownFieldsCodec.
		byte[] data = new byte[ UnknownFieldsCodec.CODEC.measure( tbsData ) ];
		UnknownFieldsCodec.CODEC.score( tbsData, data, 0 );

		return data;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see java.security.cert.X509Certificate#verify(java.security.PublicKey)
	 */
	@Override
	public void verify( PublicKey key ) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException
	{
		// The bytes checked are the encoding from getTBSCertificate, and the expected signature
		// comes from tbsData.signature; a false result becomes a SignatureException without a
		// message.
		Signature signature = Signature.getInstance( getSigAlgName( ) );
		signature.initVerify( key );
		signature.update( getTBSCertificate( ) );
		if ( !signature.verify( getSignature( ) ) )
			throw new SignatureException( );
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see java.security.cert.Certificate#verify(java.security.PublicKey, java.lang.String)
	 */
	@Override
	public void verify( PublicKey key, String sigProvider ) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException
	{
		verify( key );
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see java.security.cert.Certificate#toString()
	 */
	@Override
	public String toString( )
	{
		return null;
	}

	/* Helper Methods */

	private static final Principal toPrincipal( List dnList )
	{
		// Flattens every array in order, putting ", " between attributes; the first flag keeps a
		// separator off the front, so arrays [A] and [B, C] give "A, B, C". Each list element must
		// be an X500Attribute[] or the cast throws ClassCastException.
		StringBuilder sb = new StringBuilder( );
		boolean first = true;
		for ( Iterator i = dnList.iterator( ); i.hasNext( ); )
		{
			for ( X500Attribute x500Attribute : (X500Attribute[]) i.next( ) )
			{
				if ( first )
					first = false;
				else
					sb.append( ", " );

				sb.append( x500Attribute.toString( ) );
			}
		}

		return new X500Principal( sb.toString( ) );
	}

	private static final Date toDate( UTCTime time )
	{
		// Date.UTC counts years from 1900. When immutable is set, the stored year is a full year
		// and 1900 is subtracted; otherwise a two-digit year below 50 gets 100 added, so 30
		// becomes 130 and 75 stays 75.
		int year = time.immutable ? time.year - 1900
				: time.year < 50 ? time.year + 100 : time.year;

		// The 1-based month is shifted to the 0-based month Date.UTC takes, and the offset is
		// added in milliseconds: offsetHours 1 with offsetMinutes 30 adds 90 * 60 * 1000 =
		// 5,400,000 ms, and then millis is added.
		return new Date( Date.UTC( year, time.month - 1, time.day, time.hour,
				time.minute, time.second )
				+ ( time.offsetHours * 60 + time.offsetMinutes ) * 60 * 1000
				+ time.millis );
	}
}
