/*
 * Serves a fixed, in-memory set of sample records through the RecordImporter cursor methods, with
 * no file or stream behind it. The constructor builds the whole list once through
 * createSampleRecords. After that, hasRecords and nextRecord walk the list by index, and
 * getRecordCount reports its full size no matter how many records have been read. A consumer such
 * as ImportManager reads getRecordCount, then alternates hasRecords and nextRecord until
 * hasRecords returns false. The list holds 90 password records built from four parallel sample
 * arrays, followed by 7 note records.
 */
package com.garrobex.dataimport;

import com.garrobex.data.Field;
import com.garrobex.data.FieldType;
import com.garrobex.data.HistoricalPasswordSubfield;
import com.garrobex.data.Record;
import com.garrobex.data.RecordField;
import com.garrobex.data.RecordType;

import java.util.ArrayList;
import java.util.List;

/**
 * Stubbed record importer implementation for development purposes.
 */
class DummyRecordImporter extends RecordImporter {
    /**
     * Titles for the password records, paired by position with the websites and usernames at the
     * same index. Repeated titles such as the two "Google" entries are allowed, because nothing
     * here requires titles to be distinct.
     */
    private static final String[] sampleTitles = {"Addthis", "Amazon", "Android",
            "Aol", "Apple", "Appstore", "Ask", "Badoo", "Bebo", "Behance",
            "Bing", "Blogger", "Chrome", "Delicious", "Deviantart", "Digg",
            "Diigo", "Dribbble", "Drive", "Dropbox", "Drupal", "Envato",
            "Etsy", "Evernote", "Facebook", "Fav", "Feed", "Feedburner",
            "Fiverr", "Flickr", "Formspring", "Forrst", "Friendfeed",
            "Getpocket", "Github", "Google", "Google", "Google Plus",
            "Hi5", "Html5", "Icq", "Imdb", "Instagram", "Lastfm", "Linkedin",
            "Livejournal", "Mail", "Metacafe", "Msn", "Myspace", "Myspace",
            "Newsvine", "Overflow", "Paypal", "Photobucket", "Picasa",
            "Pinterest", "Quora", "Reddit", "Share", "Skype", "Snapchat",
            "Soundcloud", "Squidoo", "Steam", "Stumbleupon", "TechCrunch",
            "Technorati", "TripAdvisor", "Tumblr", "Twitter", "Twitter", "Viber", "Vimeo", "Whatsapp",
            "Wikipedia", "Windows", "Windows8", "Windows Store", "Wordpress",
            "Xbox", "Xing", "Yahoo", "Yahoo Messenger", "Yelp", "Youtube", "Youtube",
            "Zoosk", "Zootool", "Zynga"};
    /**
     * Only the length of this array is read: it sets how many password records the loop builds.
     * The individual id strings are never copied into a record.
     */
    private static final String[] sampleIds = {"addthis", "amazon", "android", "aol", "apple",
            "appstore", "ask", "badoo", "bebo", "behance", "bing",
            "blogger", "chrome", "delicious", "deviantart", "digg",
            "diigo", "dribbble", "drive", "dropbox", "drupal", "envato",
            "etsy", "evernote", "facebook", "fav", "feed", "feedburner",
            "fiverr", "flickr", "formspring", "forrst", "friendfeed",
            "getpocket", "github2", "google", "google2", "google_plus",
            "hi5", "html5", "icq", "imdb", "instagram", "lastfm", "linkedin",
            "livejournal", "mail", "metacafe", "msn", "myspace1", "myspace2",
            "newsvine", "overflow", "paypal", "photobucket", "picasa",
            "pinterest", "quora", "reddit", "share", "skype",
            "snapchat", "soundcloud", "squidoo", "steam", "stumbleupon",
            "techcrunch", "technorati", "tripadvisor", "tumblr", "twitter", "twitter2",
            "viber", "vimeo", "whatsapp", "wikipedia", "windows", "windows8", "windows_store",
            "wordpress", "xbox", "xing", "yahoo", "yahoo_messenger", "yelp", "youtube", "youtube2",
            "zoosk", "zootool", "zynga"};
    /**
     * Each entry is stored unchanged as the WEBSITE value of the password record at the same
     * index.
     */
    private static final String[] sampleWebsites = {"www.addthis.com", "www.amazon.com", "www.android.com",
            "www.aol.com", "www.apple.com", "www.appstore.com", "www.ask.com",
            "www.badoo.com", "www.bebo.com", "www.behance.com", "www.bing.com",
            "www.blogger.com", "www.chrome.com", "www.delicious.com", "www.deviantart.com",
            "www.digg.com", "www.diigo.com", "www.dribbble.com", "www.drive.com",
            "www.dropbox.com", "www.drupal.com", "www.envato.com", "www.etsy.com",
            "www.evernote.com", "www.facebook.com", "www.fav.com", "www.feed.com",
            "www.feedburner.com", "www.fiverr.com", "www.flickr.com",
            "www.formspring.com", "www.forrst.com", "www.friendfeed.com",
            "www.getpocket.com", "www.github2.com", "www.google.com", "www.google2.com",
            "www.google_plus.com", "www.hi5.com", "www.html5.com", "www.icq.com",
            "www.imdb.com", "www.instagram.com", "www.lastfm.com", "www.linkedin.com",
            "www.livejournal.com", "www.mail.com", "www.metacafe.com", "www.msn.com",
            "www.myspace1.com", "www.myspace2.com", "www.newsvine.com", "www.overflow.com",
            "www.paypal.com", "www.photobucket.com", "www.picasa.com",
            "www.pinterest.com", "www.quora.com", "www.reddit.com", "www.share.com",
            "www.skype.com", "www.snapchat.com", "www.soundcloud.com",
            "www.squidoo.com", "www.steam.com", "www.stumbleupon.com", "www.techcrunch.com", "www.technorati.com", "www.tripadvisor.com",
            "www.tumblr.com", "www.twitter.com", "www.twitter2.com", "www.viber.com",
            "www.vimeo.com", "www.whatsapp.com", "www.wikipedia.com", "www.windows.com",
            "www.windows8.com", "www.windows_store", "www.wordpress.com", "www.xbox.com",
            "www.xing.com", "www.yahoo.com", "www.yahoo_messenger", "www.yelp.com",
            "www.youtube.com", "www.youtube2.com", "www.zoosk.com",
            "www.zootool.com", "www.zynga.com"};
    /**
     * Usernames by position, cycling through a few repeated addresses, so many records share a
     * username. The array holds 90 entries, matching sampleIds, so every loop index has a value.
     */
    private static final String[] sampleUsernames = {
            "myusername@company.example", "myusername@corp.example", "myusername@google.com", "myusername@gmail.com",
            "myusername@company.example", "myusername@corp.example", "myusername@google.com", "myusername@gmail.com",
            "myusername@company.example", "myusername@corp.example", "myusername@google.com", "myusername@gmail.com",
            "myusername@company.example", "myusername@corp.example", "myusername@google.com", "myusername@gmail.com",
            "myusername@company.example", "myusername@corp.example", "myusername@google.com", "myusername@gmail.com",
            "myusername@company.example", "myusername@corp.example", "myusername@google.com", "myusername@gmail.com",
            "myusername@company.example", "myusername@corp.example", "myusername@google.com", "myusername@gmail.com",
            "myusername@company.example", "myusername@corp.example", "myusername@google.com", "myusername@gmail.com",
            "myusername@company.example", "myusername@corp.example", "myusername@google.com", "myusername@gmail.com",
            "myusername@company.example", "myusername@corp.example", "myusername@google.com", "myusername@gmail.com",
            "myusername@company.example", "myusername@corp.example", "myusername@google.com", "myusername@gmail.com",
            "myusername@company.example", "myusername@corp.example", "myusername@google.com", "myusername@gmail.com",
            "myusername@company.example", "myusername@corp.example", "myusername@google.com", "myusername@gmail.com",
            "myusername@company.example", "myusername@corp.example", "myusername@google.com", "myusername@gmail.com",
            "myusername@company.example", "myusername@corp.example", "myusername@google.com", "myusername@gmail.com",
            "myusername@company.example", "myusername@corp.example", "myusername@google.com", "myusername@gmail.com",
            "myusername@company.example", "myusername@corp.example", "myusername@google.com", "myusername@gmail.com",
            "myusername@company.example", "myusername@corp.example", "myusername@google.com", "myusername@gmail.com",
            "myusername@company.example", "myusername@corp.example", "myusername@google.com", "myusername@gmail.com",
            "myusername@company.example", "myusername@corp.example", "myusername@google.com", "myusername@gmail.com",
            "myusername@google.com", "myusername@gmail.com", "myusername@company.example", "myusername@corp.example",
            "myusername@google.com", "myusername@gmail.com", "myusername@company.example", "myusername@corp.example",
            "myusername@google.com", "myusername@gmail.com"};

    /**
     * Built once in the constructor and never replaced, so getRecordCount stays constant while
     * records are read.
     */
    private final List<Record> records;
    /**
     * Index of the record nextRecord returns next. It only ever increases, so one instance can be
     * read through a single time.
     */
    private int position = 0;

    public DummyRecordImporter(String identifier) {
        super(identifier);
        // Each instance builds its own list and fields, so two importers never share records or
        // read positions.
        records = DummyRecordImporter.createSampleRecords();
    }

    /**
     * Nothing to release for the dummy record importer.
     */
    @Override
    public void close() {
    }

    @Override
    public String getFormatName() {
        // ImportManager.getImporterName reports this value as the importer's format.
        return "dummy";
    }

    @Override
    public int getRecordCount() {
        // Always 97 (90 password records plus 7 notes), whatever the current position is.
        return records.size();
    }

    @Override
    public boolean hasRecords() {
        // Becomes false after the 97th call to nextRecord; ImportManager's read loop stops on
        // this.
        return position < records.size();
    }

    @Override
    public Record nextRecord() {
        // Returns the record at the cursor, then advances the cursor. Calling this once hasRecords
        // is false throws IndexOutOfBoundsException from ArrayList.get.
        return records.get(position++);
    }

    /**
     * Create some sample records populated with fields.
     *
     * @return Sample records.
     */
    private static List<Record> createSampleRecords() {
        List<Record> records = new ArrayList<Record>();
        // Field list passed to every password record. Its order matters, because the loop below
        // writes the title, website and username by index 0, 1 and 2.
        List<Field> allFields = new ArrayList<Field>();

        // These three fields go in first and in this order to match the get(0), get(1) and get(2)
        // writes in the loop. Inserting a field ahead of them would send each value to the wrong
        // field.
        allFields.add(new Field(FieldType.TITLE));
        allFields.add(new Field(FieldType.WEBSITE));
        allFields.add(new Field(FieldType.USERNAME));

        // A labelled NOTE field whose value is never set.
        allFields.add(new Field("Custom Note Label", FieldType.NOTE));

        // Password field with two HistoricalPasswordSubfield entries, dated 12345L and 13579L,
        // attached through setSubfields.
        Field passwordField = new Field("Password", "Pa55w0rd", FieldType.PASSWORD);
        List<RecordField> subfields = new ArrayList<RecordField>();
        subfields.add(new HistoricalPasswordSubfield("oldpassword1", 12345L));
        subfields.add(new HistoricalPasswordSubfield("oldpassword2", 13579L));
        passwordField.setSubfields(subfields);
        allFields.add(passwordField);

        // A second PASSWORD-type field with no subfields, so each password record carries two
        // PASSWORD fields.
        allFields.add(new Field("PIN", "123456", FieldType.PASSWORD));

        // The question text is the field label and the answer is its value. Ten historical answers
        // follow: the first is dated 12345L and the other nine all share 13579L.
        Field securityQuestionField = new Field("What is your mothers maiden name?", "securityAnswer", FieldType.SECURITY_QUESTION);
        List<RecordField> answerSubfield = new ArrayList<RecordField>();
        answerSubfield.add(new HistoricalPasswordSubfield("oldanswer1", 12345L));
        answerSubfield.add(new HistoricalPasswordSubfield("oldanswer2", 13579L));
        answerSubfield.add(new HistoricalPasswordSubfield("oldanswer3", 13579L));
        answerSubfield.add(new HistoricalPasswordSubfield("oldanswer4", 13579L));
        answerSubfield.add(new HistoricalPasswordSubfield("oldanswer5", 13579L));
        answerSubfield.add(new HistoricalPasswordSubfield("oldanswer6", 13579L));
        answerSubfield.add(new HistoricalPasswordSubfield("oldanswer7", 13579L));
        answerSubfield.add(new HistoricalPasswordSubfield("oldanswer8", 13579L));
        answerSubfield.add(new HistoricalPasswordSubfield("oldanswer9", 13579L));
        answerSubfield.add(new HistoricalPasswordSubfield("oldanswer10", 13579L));
        securityQuestionField.setSubfields(answerSubfield);
        allFields.add(securityQuestionField);

        // The loop is bounded by sampleIds alone. The other three arrays are indexed with the same
        // i, so each must be at least as long, or an ArrayIndexOutOfBoundsException is thrown.
        int count = sampleIds.length;
        for (int i = 0; i < count; i++) {
            // The same three Field objects are overwritten on each pass. The other entries of
            // allFields are the same objects for every record.
            allFields.get(0).setValue(sampleTitles[i]);
            allFields.get(1).setValue(sampleWebsites[i]);
            allFields.get(2).setValue(sampleUsernames[i]);
            // Each record is created only after the three writes for index i. Moving this call
            // above them would pair record i with the previous index's title, website and
            // username.
            records.add(new Record(true, RecordType.PASSWORD, allFields));
        }

        // One two-field list serves all seven note records and is refilled before each one: index
        // 0 holds the title and index 1 the note text.
        List<Field> noteFields = new ArrayList<Field>();
        noteFields.add(new Field(FieldType.TITLE));
        noteFields.add(new Field(FieldType.NOTE));

        noteFields.get(0).setValue("Meeting");
        noteFields.get(1).setValue("My meeting notes");
        // The first two notes pass false as the Record's first argument; the other five pass true.
        records.add(new Record(false, RecordType.NOTE, noteFields));

        noteFields.get(0).setValue("Secret shoping list");
        noteFields.get(1).setValue("My shopping list notes");
        records.add(new Record(false, RecordType.NOTE, noteFields));

        noteFields.get(0).setValue("Presents");
        noteFields.get(1).setValue("New card");
        records.add(new Record(true, RecordType.NOTE, noteFields));

        // The last four notes share the body "sort test" and differ only in title. One is
        // lowercase ASCII, one starts with U+00C5, one is capitalised ASCII and one contains
        // U+00FC, so their order depends on how accented and mixed-case text is compared.
        noteFields.get(0).setValue("aaland");
        noteFields.get(1).setValue("sort test");
        records.add(new Record(true, RecordType.NOTE, noteFields));

        noteFields.get(0).setValue("\u00c5land");
        noteFields.get(1).setValue("sort test");
        records.add(new Record(true, RecordType.NOTE, noteFields));

        noteFields.get(0).setValue("Amsterdam");
        noteFields.get(1).setValue("sort test");
        records.add(new Record(true, RecordType.NOTE, noteFields));

        noteFields.get(0).setValue("Z\u00fcrich");
        noteFields.get(1).setValue("sort test");
        records.add(new Record(true, RecordType.NOTE, noteFields));

        // The password records come first, in array order, followed by the notes in the order they
        // were added; nextRecord returns them in exactly this order.
        return records;

    }


}
