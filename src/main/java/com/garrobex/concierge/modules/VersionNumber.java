package com.garrobex.concierge.modules;

/**
 * Four-part version. Parts missing from the parsed string stay 0.
 */
public final class VersionNumber
{
  // Properties
  private int major, minor, patch, build;

  private VersionNumber() { }

  /**
   * Helper for inline string representation.
   */
  @Override
  public String toString()
  {
    return major + "." + minor + "." + patch + "." + build;
  }

  /**
   * Obtains a hashcode for this object (inline with the string representation).
   *
   * @return The hashcode of the string representation.
   */
  @Override
  public int hashCode()
  {
    // Consistent with equals, since the string carries all four fields.
    return toString().hashCode();
  }

  /**
   * Indicates whether some other object is "equal to" this one (per version).
   *
   * @param o The object to compare.
   * @return Whether versions are equivalent.
   */
  @Override
  public boolean equals(final Object o)
  {
    boolean result = (o == this);
    if (!result && o instanceof VersionNumber)
    {
      final VersionNumber other = (VersionNumber) o;
      result = ((major == other.major) && (minor == other.minor) && (patch == other.patch) && (build == other.build));
    }

    return result;
  }

  /**
   * Parse the given string expression into a <i>VersionNumber</i> instance.
   *
   * @param versionStr A string, containing the version expression, format: '^(?&lt;major&gt;\d+)(\.(?&lt;minor&gt;\d+))?(\.(?&lt;patch&gt;\d+))?(\.(?&lt;build&gt;\d+))?$'
   * @return The parsed <i>VersionNumber</i> instance.
   */
  public static VersionNumber parse(final String versionStr)
  {
    if (versionStr == null)
      throw new IllegalArgumentException("Argument 'versionStr' cannot be null");

    String raw = versionStr;

    // strip out the qualifiers, if any
    int index = raw.indexOf('-');
    // Qualifiers after the first '-' are dropped, so "1.2.3-beta" becomes "1.2.3".
    if (index > -1)
      raw = raw.substring(0, index);

    // validate format
    if (!raw.matches("(\\d+)(\\.\\d+){0,3}"))
      throw new IllegalArgumentException("Malformed 'versionStr' argument: " + raw);

    String[] numbers = raw.split("\\.");
    VersionNumber result = new VersionNumber();
    // The cases fall through on purpose. "2.1" fills minor then major, giving 2.1.0.0.
    switch (numbers.length)
    {
      case 4:
        // A digit run beyond int range, such as "99999999999", passes the regex but parseInt
        // throws NumberFormatException.
        result.build = Integer.parseInt(numbers[3]);
      case 3:
        result.patch = Integer.parseInt(numbers[2]);
      case 2:
        result.minor = Integer.parseInt(numbers[1]);
      case 1:
        result.major = Integer.parseInt(numbers[0]);
        break;
      // The regex already limits the parts to 1..4, so this only guards the switch.
      default:
        throw new IllegalArgumentException("Malformed 'versionStr' arg: " + raw);
    }

    return result;
  }

  /**
   * Indicates whether this instance is "newer than" (per version) that of the given 'other' <i>VersionNumber</i> instance.
   *
   * @param other The <i>VersionNumber</i> instance to compare.
   * @return Whether <i>newer</i> version than that of the 'other' argument.
   */
  public boolean isNewerThan(final VersionNumber other)
  {
    if (other == null)
      throw new IllegalArgumentException("Argument 'other' cannot be null");

    boolean result = false;

    // The first differing field decides, in the order major, minor, patch, build. So 1.10 is newer
    // than 1.9, and equal versions give false.
    if (major != other.major)
    {
      result = major > other.major;
    }
    else if (minor != other.minor)
    {
      result = minor > other.minor;
    }
    else if (patch != other.patch)
    {
      result = patch > other.patch;
    }
    else
    {
      result = build > other.build;
    }

    return result;
  }
}
