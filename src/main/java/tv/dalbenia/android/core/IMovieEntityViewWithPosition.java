/*
 * Lets a view show a MovieEntity along with its list position.
 */
package tv.dalbenia.android.core;

import tv.dalbenia.android.api.model.MovieEntity;

public interface IMovieEntityViewWithPosition {

	public void setData(MovieEntity entity, int position);

	public MovieEntity getData();
}
