package tv.dalbenia.android.core;

import tv.dalbenia.android.api.model.MovieEntity;

/**
 * Interface for classes that can display {@link MovieEntity} e.g. an ImageView or ViewHolder
 * of some Adapter.
 */
public interface IMovieEntityView {

	/**
	 * Binds the entity this view displays.
	 */
	public void setData(MovieEntity entity);

	public MovieEntity getData();
}
