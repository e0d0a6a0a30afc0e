/*
 * Parses an XML string into a non-namespace-aware DOM Document, with external entity expansion
 * turned off where the parser allows it. Parse failures are logged line by line with the full
 * source, then rethrown as IOException.
 */
package com.belrito.android.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

import com.belrito.android.logging.Logger;

public final class XmlUtils
{
  private static DocumentBuilder createDocumentBuilder()
    throws IOException
  {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(false);
    // Do not resolve external entities; parsers that lack these features are left as they are
    try
    {
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    }
    catch (ParserConfigurationException ignored) {}
    // A factory that cannot build a parser is reported as IOException carrying only the cause's
    // message.
    try
    {
      return factory.newDocumentBuilder();
    }
    catch (ParserConfigurationException e)
    {
      throw new IOException(e.getMessage());
    }
  }
  
  public static Document parseXml(String source)
    throws IOException
  {
    DocumentBuilder builder = createDocumentBuilder();
    ByteArrayInputStream input = null;
    try
    {
      // The string is encoded to UTF-8 bytes, so the parser reads bytes rather than characters.
      input = new ByteArrayInputStream(source.getBytes("utf-8"));
      return builder.parse(input);
    }
    catch (Exception e)
    {
      // The whole source is included in the log, so one failure can log many lines.
      String errorMessage = "Failed to parse XML source(" + e.getMessage() + ") [" + source + "]";
      logLines("XMLUtils", errorMessage);
      throw new IOException(e.getMessage());
    }
    finally
    {
      if (input != null) {
        try
        {
          input.close();
        }
        catch (IOException ignored) {}
      }
    }
  }
  
  private static void logLines(String tag, String message)
  {
    // Each line gets its own log call. "\r\n" is listed first, so a CRLF pair counts as one break
    // and not two.
    for (String line : message.split("\r\n|\r|\n"))
    {
      Logger.d(tag, line);
    }
  }
}
