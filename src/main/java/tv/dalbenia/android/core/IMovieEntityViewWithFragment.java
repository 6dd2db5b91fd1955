/*
 * Lets a view show a MovieEntity and receive the fragment that supplied it.
 */
package tv.dalbenia.android.core;

import android.support.v4.app.Fragment;

import tv.dalbenia.android.api.model.MovieEntity;

public interface IMovieEntityViewWithFragment {

	public void setData(MovieEntity entity, Fragment aCallingFragment);

	public MovieEntity getData();
}
