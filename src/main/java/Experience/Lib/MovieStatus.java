package Experience.Lib;

import Experience.Corba.StructuresDefinition.MovieExtremes;

import java.io.Serializable;

/** Stato di una movie, spedito al suo movie manager. */
public class MovieStatus implements Serializable {
	public String m_movieIOR;
	public MovieExtremes m_extremes;
	public int m_timestamp;

	public MovieStatus(String movieIOR, MovieExtremes extremes, int timestamp) {
		m_movieIOR = movieIOR;
		m_extremes = extremes;
		m_timestamp = timestamp;
	}
}
