/*
 * Running totals for one license group: books, completed books, megabytes and busy flag.
 */
package com.lanmeria.bible.audio;

import com.lanmeria.bible.model.License;

public class AudioLicense {
    public AudioLicense(License lic) {this.license = lic;}
    License license;
    int booksDownloaded;
    int numBooks;
    boolean downloading;
    double mb;
}
