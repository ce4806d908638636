package zed.toneroom.common;

/**
 * The app's encryption helper. Its callers only construct it; it holds no cipher and no key.
 */
public class Encryption {

	public Encryption() {
	}
}
