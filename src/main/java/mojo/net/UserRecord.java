package mojo.net;

/**
 * A player's profile on the score server. A null field is one the server does not have yet; a
 * null deviceModel means the profile was never filled in.
 */
public final class UserRecord {

  public String name;
  public String deviceModel;
  public String osVersion;
  public String language;

  public void copyFrom(UserRecord other) {
    name = other.name;
    deviceModel = other.deviceModel;
    osVersion = other.osVersion;
    language = other.language;
  }
}
