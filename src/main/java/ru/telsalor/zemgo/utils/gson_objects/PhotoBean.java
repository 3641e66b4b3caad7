/*
 * Photo descriptor holding an id and five size variants, each with a url and a key, all
 * Java-Serializable. The variants are non-static inner classes, so serializing one also writes its
 * enclosing PhotoBean. Each variant pins serialVersionUID to 1L.
 */
package ru.telsalor.zemgo.utils.gson_objects;

import java.io.Serializable;

public class PhotoBean implements Serializable {

	private static final long serialVersionUID = -1011219677510901629L;

	public String id;
	public Large large;
	public Normal normal;
	public Small small;
	public Thumbnail thumbnail;
	public Square square;

	public class Large implements Serializable {
		private static final long serialVersionUID = 1L;
		public String url;
		public String key;
	}

	public class Normal implements Serializable {
		private static final long serialVersionUID = 1L;
		public String url;
		public String key;
	}

	public class Small implements Serializable {
		private static final long serialVersionUID = 1L;
		public String url;
		public String key;
	}

	public class Thumbnail implements Serializable {
		private static final long serialVersionUID = 1L; 
		public String url;
		public String key;
	}

	public class Square implements Serializable {
		private static final long serialVersionUID = 1L;
		public String url;
		public String key;
	}
}
