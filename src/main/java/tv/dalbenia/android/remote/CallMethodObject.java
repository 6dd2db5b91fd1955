package tv.dalbenia.android.remote;

/**
 * Carries a method name, its string parameters and an int id, and the parameters as they were
 * sent when those are known.
 */
public class CallMethodObject {
  public int id;
  public String method;
  public String[] parameters;
  public Object[] sentParameters;
}
