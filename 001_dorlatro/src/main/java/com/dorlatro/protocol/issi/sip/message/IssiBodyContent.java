package com.dorlatro.protocol.issi.sip.message;

import com.dorlatro.protocol.issi.body.IssiBody;
import com.dorlatro.protocol.issi.body.IssiBodyAttribute;
import com.dorlatro.protocol.issi.body.IssiBodyMultiValueAttribute;

import gov.nist.javax.sip.header.ContentDisposition;
import gov.nist.javax.sip.header.ContentType;
import gov.nist.javax.sip.message.Content;

import java.text.ParseException;
import java.util.Iterator;

import javax.sip.header.ContentDispositionHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.Header;

/**
 * Class representing the ISSI SIP content body. 
 */
public class IssiBodyContent implements Content
{
	//=== Constants ============================================================

	/** The content type. */
	public static final String CONTENT_TYPE = "application";
	
	/** The content sub-type. */
	public static final String CONTENT_SUBTYPE = "x-tia-p25-issi";
	
	//=== Instance Variables ===================================================
	
	/** The ISSI body. */
	private IssiBody issiBody = null;

	/** The content type header. */
	private ContentTypeHeader contentTypeHeader = null;
	
	/** The content disposition header. */
	private ContentDispositionHeader contentDispositionHeader = null;

	//=== Constructor ==========================================================

	/**
	 * Constructor.
	 */
	public IssiBodyContent()
	{
		// The header is left null here so that getContentTypeHeader builds the default
		// application/x-tia-p25-issi header on first use.
		this( new IssiBody(), null );
	}

	/**
	 * Constructor.
	 * @param issiBody the ISSI body.
	 * @param contentTypeHeader the content type header.
	 */
	public IssiBodyContent( final IssiBody issiBody, final ContentTypeHeader contentTypeHeader )
	{
		if ( issiBody == null )
		{
			throw new IllegalArgumentException( "ISSI body not specified" );
		}
		this.issiBody = issiBody;
		this.contentTypeHeader = contentTypeHeader;
	}
	
	/**
	 * Get the ISSI body.
	 * @return the ISSI body. 
	 */
	public IssiBody getIssiBody()
	{
		return issiBody;
	}

	//=== Content Methods ======================================================
	
	/**
	 * Set the content.
	 * @param content The content
	 */
	@Override
	public void setContent( final Object content )
	{
		// Content that is not a String, including null, is ignored and the current attributes are
		// kept. Any String, even an empty one, clears the body first.
		if ( ( content instanceof String ) && ( content != null ) )
		{
			// clear existing attributes
			issiBody.clear();
			
			// parse string
			final String[] bodyLines = content.toString().split( "\r\n" );
			for ( final String line : bodyLines )
			{
				final String trimmedLine = line.trim();
				if ( !trimmedLine.isEmpty() )
				{
					// Splits at the first colon only, so a value may itself contain colons: "Su:
					// a:b" gives name "Su" and value "a:b". Lines without a colon are skipped.
					final String[] lineParts = trimmedLine.split( ":", 2 );
					if ( lineParts.length >= 2 )
					{
						// create & add attribute
						final IssiBodyAttribute attribute = IssiBodyAttributeFactory.createAttribute( lineParts[0].trim(), lineParts[1].trim() );
						// A null from the factory is dropped, so that line adds nothing to the
						// body.
						if ( attribute != null )
						{
							issiBody.addAttribute( attribute );
						}
					}					
				}
			}
		}
	}
	
	/**
	 * Get the content
	 * @return The content.
	 */
	@Override
	public Object getContent()
	{
		final StringBuffer sb = new StringBuffer();
		
        // append ISSI attributes:
		// NOTE: Multi-value attributes need to be output as separate lines of
		// compact name field pairs (e.g. Su: Guid1, Su: Guid2).
        final IssiBodyAttribute[] attributes = issiBody.getAttributes();
    	for ( final IssiBodyAttribute attribute : attributes )
    	{
    		// Each value of a multi-value attribute is written as its own line under the same
    		// compact field. For example, two values give "Su:Guid1\r\nSu:Guid2\r\n".
    		if ( attribute instanceof IssiBodyMultiValueAttribute )
    		{
    			// handle multi-value attribute
    			final IssiBodyMultiValueAttribute multiValueAttribute = (IssiBodyMultiValueAttribute) attribute;
    			for ( final String value : multiValueAttribute.getValues() )
    			{
    				sb.append( multiValueAttribute.getCompactField() );
    				sb.append( ":" );
    				sb.append( value );
    				sb.append( "\r\n" );
    			}
    		}
    			
    		else
    		{
    			// Every line ends in CRLF, which matches the split used in setContent. No space is
    			// written after the colon.
    			sb.append( attribute.getCompactField() );
    			sb.append( ":" );
    			sb.append( attribute.getValue() );
    			sb.append( "\r\n" );
    		}
    	}

		return sb.toString();
	}
	
	/**
	 * Get the content-type header
	 * @return The content-type header.
	 */
	@Override
	public ContentTypeHeader getContentTypeHeader()
	{
		// The header is built once and cached. If building it throws, the field stays null and the
		// next call tries again.
		if ( contentTypeHeader == null )
		{
			try
			{
				contentTypeHeader = new ContentType();
				contentTypeHeader.setContentType( IssiBodyContent.CONTENT_TYPE );
				contentTypeHeader.setContentSubType( IssiBodyContent.CONTENT_SUBTYPE );
			}
			
			catch( ParseException pe )
			{
				contentTypeHeader = null;
			}
		}
		
		return contentTypeHeader;
	}
	
	/**
	 * Get the Content-Disposition header
	 * @return The extension Content-Disposition header.
	 */
	@Override
	public ContentDispositionHeader getContentDispositionHeader()
	{
		if ( contentDispositionHeader == null )
		{
			try
			{
				contentDispositionHeader = new ContentDisposition();
				// The constant is lowercased before use, so the header reads as session with
				// handling=required.
				contentDispositionHeader.setDispositionType( ContentDispositionHeader.SESSION.toLowerCase() );
				contentDispositionHeader.setHandling( "required" );
			}
			
			catch( ParseException pe )
			{
				contentDispositionHeader = null;
			}
		}
		
		return contentDispositionHeader;
	}
	
	/**
	 * Get the extension headers.
	 * @return The extension headers.
	 */
	@Override
	public Iterator<Header> getExtensionHeaders()
	{
		// Callers get null here, not an empty iterator.
		return null;
	}
	
	//=== Object Methods =======================================================

	/**
	 * Get a string representation of this object.
	 * @return a string representation of this object.
	 */
	@Override
	public String toString()
	{
		// Gives the same CRLF-separated text that getContent produces.
		return ( String ) getContent();
	}
}
