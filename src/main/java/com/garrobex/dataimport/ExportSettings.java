/*
 * Holds an optional value for each app preference, together with a flag recording whether it was
 * ever set, and moves those values to and from JSON. A getter returns the stored value only after
 * the matching setter has run; otherwise it returns the default its caller passes in. writeJson
 * emits name/value pairs into an object the caller has opened, filling unset preferences with
 * fixed defaults, except three colour values that are left out when unset. readJson walks an
 * opened object's names and routes each through readField, which calls the matching setter and
 * reports unknown names so their values get skipped. The revision field sits outside this scheme.
 */
package com.garrobex.dataimport;

import android.util.JsonReader;
import android.util.JsonWriter;

import java.io.IOException;

public class ExportSettings {
  /**
   * Each preference is a pair: a Set flag that starts false, and a value field. The flag, not the
   * value, decides whether a getter sees the stored value, so a stored false or 0 still counts as
   * set.
   */
  boolean confirmDeleteSet = false;
  boolean confirmDelete;

  /**
   * Returns the stored value only after setConfirmDelete or readField has raised the flag;
   * otherwise it returns the caller's default. For example, an untouched instance gives true to
   * writeJson's getConfirmDelete(true). Every getter below follows the same rule with its own
   * pair.
   */
  public boolean getConfirmDelete(boolean defaultValue) {
    if (confirmDeleteSet) {
      return confirmDelete;
    } else {
      return defaultValue;
    }
  }

  boolean allowClipboardCopySet = false;
  boolean allowClipboardCopy;

  public boolean getAllowClipboardCopy(boolean defaultValue) {
    if (allowClipboardCopySet) {
      return allowClipboardCopy;
    } else {
      return defaultValue;
    }
  }

  boolean showPasswordSet = false;
  boolean showPassword;

  public boolean getShowPassword(boolean defaultValue) {
    if (showPasswordSet) {
      return showPassword;
    } else {
      return defaultValue;
    }
  }

  boolean lockOnMinimizeSet = false;
  boolean lockOnMinimize;

  public boolean getLockOnMinimize(boolean defaultValue) {
    if (lockOnMinimizeSet) {
      return lockOnMinimize;
    } else {
      return defaultValue;
    }
  }

  boolean lockOnScreenOffSet = false;
  boolean lockOnScreenOff;

  public boolean getLockOnScreenOff(boolean defaultValue) {
    if (lockOnScreenOffSet) {
      return lockOnScreenOff;
    } else {
      return defaultValue;
    }
  }

  boolean lockTimeoutSet = false;
  /**
   * Before any set this int reads as 0, but the flag makes callers get their own default instead;
   * writeJson substitutes 900 when it is unset.
   */
  int lockTimeout;

  public int getLockTimeout(int defaultValue) {
    if (lockTimeoutSet) {
      return lockTimeout;
    } else {
      return defaultValue;
    }
  }

  boolean clipboardClearTimeoutSet = false;
  int clipboardClearTimeout;

  public int getClipboardClearTimeout(int defaultValue) {
    if (clipboardClearTimeoutSet) {
      return clipboardClearTimeout;
    } else {
      return defaultValue;
    }
  }

  boolean randomLengthSet = false;
  /**
   * writeJson writes 8 for this when unset; readField stores whatever int the JSON holds.
   */
  int randomLength;

  public int getRandomLength(int defaultValue) {
    if (randomLengthSet) {
      return randomLength;
    } else {
      return defaultValue;
    }
  }

  boolean randomLettersSet = false;
  boolean randomLetters;

  public boolean getRandomLetters(boolean defaultValue) {
    if (randomLettersSet) {
      return randomLetters;
    } else {
      return defaultValue;
    }
  }

  /**
   * The numbers and symbols pairs are declared together, but each has its own flag, so setting one
   * leaves the other unset.
   */
  boolean randomNumbersSet = false;
  boolean randomNumbers;

  boolean randomSymbolsSet = false;
  boolean randomSymbols;

  public boolean getRandomNumbers(boolean defaultValue) {
    if (randomNumbersSet) {
      return randomNumbers;
    } else {
      return defaultValue;
    }
  }

  public boolean getRandomSymbols(boolean defaultValue) {
    if (randomSymbolsSet) {
      return randomSymbols;
    } else {
      return defaultValue;
    }
  }

  boolean clearClipboardOnLockSet = false;
  boolean clearClipboardOnLock;

  public boolean getClearClipboardOnLock(boolean defaultValue) {
    if (clearClipboardOnLockSet) {
      return clearClipboardOnLock;
    } else {
      return defaultValue;
    }
  }

  boolean abuseProtectionSet = false;
  boolean abuseProtection;

  public boolean getAbuseProtection(boolean defaultValue) {
    if (abuseProtectionSet) {
      return abuseProtection;
    } else {
      return defaultValue;
    }
  }

  boolean secureClipboardSet = false;
  boolean secureClipboard;

  public boolean getSecureClipboard(boolean defaultValue) {
    if (secureClipboardSet) {
      return secureClipboard;
    } else {
      return defaultValue;
    }
  }

  boolean showStrengthCalloutSet = false;
  boolean showStrengthCallout;

  public boolean getShowStrengthCallout(boolean defaultValue) {
    if (showStrengthCalloutSet) {
      return showStrengthCallout;
    } else {
      return defaultValue;
    }
  }

  boolean passwordColourSet = false;
  /**
   * Colour values get no fixed default in writeJson. While this flag is false the pc key is left
   * out entirely, so the -1 passed there never reaches the output.
   */
  int passwordColour;

  public int getPasswordColour(int defaultValue) {
    if (passwordColourSet) {
      return passwordColour;
    } else {
      return defaultValue;
    }
  }

  boolean noteColourSet = false;
  int noteColour;

  public int getNoteColour(int defaultValue) {
    if (noteColourSet) {
      return noteColour;
    } else {
      return defaultValue;
    }
  }

  boolean listColourSet = false;
  int listColour;

  public int getListColour(int defaultValue) {
    if (listColourSet) {
      return listColour;
    } else {
      return defaultValue;
    }
  }

  /**
   * From here down the Set flags are private, so only code in this class, in practice the setters,
   * can mark these preferences as set; the earlier flags are also visible to the package.
   */
  private boolean lockScreenThemingSet = false;
  boolean lockScreenTheming;

  public boolean getLockScreenTheming(boolean defaultValue) {
    if (lockScreenThemingSet) {
      return lockScreenTheming;
    } else {
      return defaultValue;
    }
  }

  private boolean completedToBottomSet = false;
  boolean completedToBottom;

  public boolean getCompletedToBottom(boolean defaultValue) {
    if (completedToBottomSet) {
      return completedToBottom;
    } else {
      return defaultValue;
    }
  }

  private boolean openWebsiteInSet = false;
  /**
   * writeJson writes 0 for this when unset.
   */
  int openWebsiteIn;

  public int getOpenWebsiteIn(int defaultValue) {
    if (openWebsiteInSet) {
      return openWebsiteIn;
    } else {
      return defaultValue;
    }
  }

  private boolean darkThemeSet = false;
  boolean darkTheme;

  public boolean getDarkTheme(boolean defaultValue) {
    if (darkThemeSet) {
      return darkTheme;
    } else {
      return defaultValue;
    }
  }

  private boolean unmeteredOnlySet = false;
  boolean unmeteredOnly;

  public boolean getUnmeteredOnly(boolean defaultValue) {
    if (unmeteredOnlySet) {
      return unmeteredOnly;
    } else {
      return defaultValue;
    }
  }

  /**
   * Has no Set flag and defaults to 0. Neither writeJson nor readField touches it, so it lives
   * only in memory through getRevision and setRevision.
   */
  int revision;

  public int getRevision() {
    return revision;
  }

  public void setRevision(int revision) {
    this.revision = revision;
  }

  /**
   * Each setter marks its field as set and returns this so calls can be chained, e.g. new
   * ExportSettings().setConfirmDelete(false).setRandomLength(8).
   */
  public ExportSettings setConfirmDelete(boolean value) {
    confirmDelete = value;
    confirmDeleteSet = true;
    return this;
  }

  public ExportSettings setAllowClipboardCopy(boolean value) {
    allowClipboardCopy = value;
    allowClipboardCopySet = true;
    return this;
  }

  public ExportSettings setShowPassword(boolean value) {
    showPassword = value;
    showPasswordSet = true;
    return this;
  }

  public ExportSettings setLockOnMinimize(boolean value) {
    lockOnMinimize = value;
    lockOnMinimizeSet = true;
    return this;
  }

  public ExportSettings setLockOnScreenOff(boolean value) {
    lockOnScreenOff = value;
    lockOnScreenOffSet = true;
    return this;
  }

  public ExportSettings setLockTimeout(int value) {
    lockTimeout = value;
    lockTimeoutSet = true;
    return this;
  }

  public ExportSettings setClipboardClearTimeout(int value) {
    clipboardClearTimeout = value;
    clipboardClearTimeoutSet = true;
    return this;
  }

  public ExportSettings setRandomLength(int value) {
    randomLength = value;
    randomLengthSet = true;
    return this;
  }

  public ExportSettings setRandomLetters(boolean value) {
    randomLetters = value;
    randomLettersSet = true;
    return this;
  }

  public ExportSettings setRandomNumbers(boolean value) {
    randomNumbers = value;
    randomNumbersSet = true;
    return this;
  }

  public ExportSettings setRandomSymbols(boolean value) {
    randomSymbols = value;
    randomSymbolsSet = true;
    return this;
  }

  public ExportSettings setAbuseProtection(boolean value) {
    abuseProtection = value;
    abuseProtectionSet = true;
    return this;
  }

  public ExportSettings setSecureClipboard(boolean value) {
    secureClipboard = value;
    secureClipboardSet = true;
    return this;
  }

  public ExportSettings setShowStrengthCallout(boolean value) {
    showStrengthCallout = value;
    showStrengthCalloutSet = true;
    return this;
  }

  public ExportSettings setPasswordColour(int value) {
    passwordColour = value;
    passwordColourSet = true;
    return this;
  }

  public ExportSettings setNoteColour(int value) {
    noteColour = value;
    noteColourSet = true;
    return this;
  }

  public ExportSettings setListColour(int value) {
    listColour = value;
    listColourSet = true;
    return this;
  }

  public ExportSettings setClearClipboardOnLock(boolean value) {
    clearClipboardOnLock = value;
    clearClipboardOnLockSet = true;
    return this;
  }

  public ExportSettings setCompletedToBottom(boolean value) {
    completedToBottom = value;
    completedToBottomSet = true;
    return this;
  }

  public ExportSettings setLockScreenTheming(boolean value) {
    lockScreenTheming = value;
    lockScreenThemingSet = true;
    return this;
  }

  public ExportSettings setDarkTheme(boolean value) {
    darkTheme = value;
    darkThemeSet = true;
    return this;
  }

  public ExportSettings setUnmeteredOnly(boolean value) {
    unmeteredOnly = value;
    unmeteredOnlySet = true;
    return this;
  }


  public ExportSettings setOpenWebsiteIn(int value) {
    openWebsiteIn = value;
    openWebsiteInSet = true;
    return this;
  }

  /**
   * Writes name/value pairs only. The caller must already have called beginObject and must call
   * endObject afterwards, as Pkb2RecordExporter.finish does around the settings key. Every key
   * except pc, nc and lc is always written, so reading the output back with readJson marks those
   * preferences as set even where they held defaults here.
   */
  public void writeJson(JsonWriter writer) throws IOException {

    // Each unset preference is written with the literal default passed to its getter. For example,
    // an instance where only setRandomLength(12) ran writes rpl 12 but ldis 900 and ccts 600.
    // readJson accepts the keys in any order because it dispatches by name.
    writer.name("cd");
    writer.value(getConfirmDelete(true));

    writer.name("acc");
    writer.value(getAllowClipboardCopy(true));

    writer.name("sp");
    writer.value(getShowPassword(false));

    writer.name("lm");
    writer.value(getLockOnMinimize(true));

    writer.name("lsc");
    writer.value(getLockOnScreenOff(true));

    writer.name("ldis");
    writer.value(getLockTimeout(900));

    writer.name("ccts");
    writer.value(getClipboardClearTimeout(600));

    writer.name("rpl");
    writer.value(getRandomLength(8));

    writer.name("rplet");
    writer.value(getRandomLetters(true));

    writer.name("rpnum");
    writer.value(getRandomNumbers(true));

    writer.name("rpsym");
    writer.value(getRandomSymbols(false));

    writer.name("abu");
    writer.value(getAbuseProtection(false));

    writer.name("sce");
    writer.value(getSecureClipboard(false));

    writer.name("ssc");
    writer.value(getShowStrengthCallout(true));

    // The three colour keys are conditional; a reader that never sees pc keeps passwordColourSet
    // false and falls back to its own default.
    if (passwordColourSet) {
      writer.name("pc");
      writer.value(getPasswordColour(-1));
    }

    if (noteColourSet) {
      writer.name("nc");
      writer.value(getNoteColour(-1));
    }

    writer.name("ccl");
    writer.value(getClearClipboardOnLock(false));

    if (listColourSet) {
      writer.name("lc");
      writer.value(getListColour(-1));
    }

    writer.name("cob");
    writer.value(getCompletedToBottom(true));

    writer.name("lkst");
    writer.value(getLockScreenTheming(true));

    writer.name("owi");
    // Writes 0 when openWebsiteIn was never set.
    writer.value(getOpenWebsiteIn(0));

    writer.name("drk");
    writer.value(getDarkTheme(false));

    writer.name("umet");
    writer.value(getUnmeteredOnly(true));
  }

  /**
   * Matches the name against each key that writeJson emits, reads the value with nextBoolean or
   * nextInt, and stores it through the setter, which also raises the flag. For any other name it
   * returns false without consuming the value, leaving the caller to skip it. A value of the wrong
   * JSON type makes the reader throw instead.
   */
  public boolean readField(String name, JsonReader reader) throws IOException {
    if (name.equals("cd")) {
      setConfirmDelete(reader.nextBoolean());
    } else if (name.equals("acc")) {
      setAllowClipboardCopy(reader.nextBoolean());
    } else if (name.equals("sp")) {
      setShowPassword(reader.nextBoolean());
    } else if (name.equals("lm")) {
      setLockOnMinimize(reader.nextBoolean());
    } else if (name.equals("lsc")) {
      setLockOnScreenOff(reader.nextBoolean());
    } else if (name.equals("ldis")) {
      setLockTimeout(reader.nextInt());
    } else if (name.equals("ccts")) {
      setClipboardClearTimeout(reader.nextInt());
    } else if (name.equals("rpl")) {
      setRandomLength(reader.nextInt());
    } else if (name.equals("rplet")) {
      setRandomLetters(reader.nextBoolean());
    } else if (name.equals("rpnum")) {
      setRandomNumbers(reader.nextBoolean());
    } else if (name.equals("rpsym")) {
      setRandomSymbols(reader.nextBoolean());
    } else if (name.equals("abu")) {
      setAbuseProtection(reader.nextBoolean());
    } else if (name.equals("sce")) {
      setSecureClipboard(reader.nextBoolean());
    } else if (name.equals("ssc")) {
      setShowStrengthCallout(reader.nextBoolean());
    } else if (name.equals("pc")) {
      setPasswordColour(reader.nextInt());
    } else if (name.equals("nc")) {
      setNoteColour(reader.nextInt());
    } else if (name.equals("ccl")) {
      setClearClipboardOnLock(reader.nextBoolean());
    } else if (name.equals("lc")) {
      setListColour(reader.nextInt());
    } else if (name.equals("cob")) {
      setCompletedToBottom(reader.nextBoolean());
    } else if (name.equals("lkst")) {
      setLockScreenTheming(reader.nextBoolean());
    } else if (name.equals("owi")) {
      setOpenWebsiteIn(reader.nextInt());
    } else if (name.equals("drk")) {
      setDarkTheme(reader.nextBoolean());
    } else if (name.equals("umet")) {
      setUnmeteredOnly(reader.nextBoolean());
    } else {
      return false;
    }
    return true;
  }

  /**
   * Must be called with the reader inside an object, after beginObject; it consumes names until
   * hasNext is false and leaves endObject to the caller. A repeated key overwrites the earlier
   * value, because both go through the same setter.
   */
  public final void readJson(JsonReader reader) throws IOException {
    while (reader.hasNext()) {
      String name = reader.nextName();
      // The skip is required: leaving an unknown value unread would make the next nextName call
      // hit a value token instead of a name.
      if (!readField(name, reader))
        reader.skipValue();
    }
  }
}
