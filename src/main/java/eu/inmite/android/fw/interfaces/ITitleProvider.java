/*
 * Declares an int title getter and the bundle key named for it.
 */
package eu.inmite.android.fw.interfaces;

public interface ITitleProvider {

    String TITLE_EXTRA_BUNDLE_KEY = "titleResourceId";


    int getTitle();
}
