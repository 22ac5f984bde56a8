/*
 * File helpers for the lookup tools: they write an Attribute's XML document with two-space
 * indentation, back up an existing file by copying it, and read a PersonInfo back from XML. The
 * print stream must be set before backupFileIfNecessary, or before reading a short file, because
 * both print to it.
 */
package test.lookup;

import edu.nornedor.cit.idm.data.Attribute;
import edu.nornedor.cit.idm.data.PersonInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.channels.FileChannel;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class FileUtilities
{
	private PrintStream out;

	
	public void setPrintStream( PrintStream out )
	{
		this.out = out;
	}
	
	/**
	 * Returns the stream set by the one-argument overload, null until that is called.
	 */
	public PrintStream setPrintStream( )
	{
		return out;
	}

	public void writeAttributeXmlFile( Attribute attr, File file )
			throws Exception
	{
		// A null attribute becomes a null document, which leaves an empty file.
		Document xmlDoc =
				attr == null?null:attr.toXml( );
		writeXmlFile( xmlDoc, file );
	}

	public void writeXmlFile( Document xmlDoc, File file )
			throws Exception
	{
		// Deleting and recreating means output never appends, and a null document gives a
		// zero-length file.
		if( file.exists( ) )
		{
			file.delete( );
		}
		file.createNewFile( ); // potential disk I/O failure

		if( xmlDoc != null )
		{
			Transformer transformer =
					TransformerFactory.newInstance( ).newTransformer( );
			transformer.setOutputProperty( "{http://xml.apache.org/xslt}indent-amount", "2" );
			transformer.setOutputProperty( OutputKeys.INDENT, "yes" );

			transformer.transform(
					new DOMSource( xmlDoc ),
					new StreamResult( file ) );
		}
	}

	public void backupFileIfNecessary( File whichFile, String bktag ) throws IOException
	{
		if( whichFile.exists( ) )
		{
			// For example, "wd.xml" with tag ".backup-5" is copied to "wd.xml.backup-5".
			String backupFileName = whichFile.getPath( )+bktag; 
			out.println( "warn: file ["+whichFile.getPath( )+
					"] exists; backing up to ["+backupFileName+"]" );
			copyFile( whichFile, new File( backupFileName ) );
		}
	}

	public void copyFile( File sourceFile, File destFile ) throws IOException
	{
		if( !destFile.exists( ) )
		{
			destFile.createNewFile( );
		}

		FileChannel source = null;
		FileChannel destination = null;

		try
		{
			source = new FileInputStream(sourceFile).getChannel();
			destination = new FileOutputStream(destFile).getChannel();
			destination.transferFrom(source, 0, source.size());
		}
		finally
		{
			if( source != null )
			{
				source.close( );
			}
			if (destination != null )
			{
				destination.close( );
			}
		}
	}
	
	public PersonInfo readAttributeXmlFile( File file ) throws Exception
	{
		if( !file.exists( ) )
		{
			throw new Exception( "Input file not found: "+file );
		}
	
		PersonInfo info = null;
	
		// only attempt to read if the file looks long enough to hold some xml
		if( file.length( ) > 10 )
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance( );
			// no DTDs, so no external entities get resolved
			dbf.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true );
			Document xmlDoc =
					dbf.newDocumentBuilder( ).parse( file );

			info = new PersonInfo( ); 
			info.loadFromXml( xmlDoc );
		}
		else
		{
			out.println( "note: file ["+file+"] looks empty, interpreting as null object" );
		}
		
		return info;
	}
}
