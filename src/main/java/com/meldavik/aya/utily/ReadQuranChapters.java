/*
 * Loads every chapter of the Quran text from the bundled XML asset by streaming it through a SAX
 * parser. getAllChapter opens the asset and feeds it to a fresh XmlFilehandler, then returns the
 * chapters that handler built. The handler keeps the current sura's number, name and a buffer of
 * verses across callbacks. Each opening aya element adds a Verse to that buffer, and each closing
 * sura element turns the buffer into a Chapter. The result is null if parsing or reading the asset
 * fails.
 */
package com.meldavik.aya.utily;

import android.content.Context;

import com.meldavik.aya.models.Chapter;
import com.meldavik.aya.models.Verse;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class ReadQuranChapters {

    final String Q_TEXT_FILE = "quran-simple.xml";

    Context c;

    public ReadQuranChapters(Context con) {
        this.c = con;
    }

    /**
     * The list stays null unless the parse finishes, so on any caught SAX, configuration or IO
     * error the caller gets null, not an empty or partial list.
     */
    public ArrayList<Chapter> getAllChapter() {
        ArrayList<Chapter> list = null;

        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // The handler matches elements by localName, which only a namespace-aware parser fills.
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            // A new handler is made on each call, so its verse buffer and chapter list never carry
            // data over from an earlier call.
            XmlFilehandler handler = new XmlFilehandler();
            xr.setContentHandler(handler);
            InputStream in = c.getAssets().open(Q_TEXT_FILE);
            try {
                xr.parse(new InputSource(in));
            } finally {
                in.close();
            }
            list = handler.getSuwars();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return list;

    }


    /**
     * Relies on aya elements sitting inside a sura element: the sura's attributes are kept in
     * fields at its start tag and used again at its end tag. Elements with other names are
     * ignored.
     */
    private class XmlFilehandler extends DefaultHandler {

        private static final String SURA_ELEMENT = "sura";
        private static final String AYA_ELEMENT = "aya";
        String suraName = " ";
        ArrayList<Verse> verses = new ArrayList<Verse>();

        ArrayList<Chapter> chapters = new ArrayList<Chapter>();
        private int chapterNumber;

        public ArrayList<Chapter> getSuwars() {
            return chapters;
        }

        @Override
        public void startElement(String uri, String localName, String qName,
                                 Attributes attributes) throws SAXException {
            if (localName.equals(SURA_ELEMENT)) {
                String attvalue = attributes.getValue("index");
                chapterNumber = Integer.parseInt(attvalue);
                suraName = attributes.getValue("name");
            } else if (localName.equals(AYA_ELEMENT)) {
                Verse aya = new Verse();
                String attvalue = attributes.getValue("index");
                int verseNumber = Integer.parseInt(attvalue);
                aya.setAyaNumber(verseNumber);
                String verseText = attributes.getValue("text");
                aya.setAyaText(verseText);
                // Verses pile up in document order until the enclosing sura closes.
                verses.add(aya);

            }
        }

        @Override
        public void endElement(String uri, String localName, String qName)
                throws SAXException {

            if (localName.equals(SURA_ELEMENT)) {
                // The verses are copied into an array before the shared buffer is cleared, so each
                // Chapter keeps its own verses and the next sura starts from an empty buffer.
                Verse[] verse = new Verse[verses.size()];
                verses.toArray(verse);
                Chapter mchapter = new Chapter();
                mchapter.setSuraIndex(chapterNumber);
                mchapter.setSuraName(suraName);
                mchapter.setVersarray(verse);

                chapters.add(mchapter);

                verses.clear();
            }

        }

    }


}
