package tv.dalbenia.android.remote;

/**
 * Carries a method name, its string parameters and an int id.
 */
public class CallMethodObject {
  public int id;
  public String method;
  public String[] parameters;
}
