/*
 * Splits a string into tokens at any character of a delimiter set, as an Enumeration of strings.
 * All progress lives in position and atDelimiter: advance moves to the next boundary, nextToken
 * repeats it until a token ends and cuts out the text, and hasToken runs the same loop, then
 * restores both fields. Through the public constructor, runs of delimiters are skipped, so "12||5"
 * yields "12" and "5". Characters in extraDelimiters also split and come back as one-character
 * tokens.
 */
package unnamed;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public final class DelimitedTokenizer implements Enumeration {

	private DelimitedTokenizer(String s, String s2, String s3) {
		this(s, s2, s3, false);
	}

	private DelimitedTokenizer(String s, String delimiters, String extraDelimiters, boolean returnDelimiters) {
		setDelimiters(delimiters, extraDelimiters);
		setSource(s);
		setReturnDelimiters(returnDelimiters);
	}

	public DelimitedTokenizer(String source, String delimiters) {
		this(source, delimiters, null);
	}

	private void setSource(String s) {
		if (s == null) {
			throw new NullPointerException();
		}
		this.source = s;
		this.length = s.length();
		this.atDelimiter = false;
		// Position -1 marks the end of input, so an empty source starts exhausted; cachedCount -1
		// means the token count is unknown.
		this.position = (this.length > 0) ? 0 : -1;
		this.tokenStart = 0;
		this.cachedCount = -1;
	}

	private void setDelimiters(String delimiters, String delimiters2) {
		this.delimiters = delimiters;
		this.extraDelimiters = delimiters2;
		this.tokenStart = ((position != -1) ? this.position : this.length);
		// Characters above maxDelimiter skip the indexOf lookups.
		this.maxDelimiter = '\0';
		// Highest delimiter character, used as a quick pre-check
		for (int i = 0; delimiters != null && i < delimiters.length(); i++) {
			if (maxDelimiter < delimiters.charAt(i)) {
				maxDelimiter = delimiters.charAt(i);
			}
		}
		for (int i = 0; delimiters2 != null && i < delimiters2.length(); i++) {
			if (this.maxDelimiter < delimiters2.charAt(i)) {
				this.maxDelimiter = delimiters2.charAt(i);
			}
		}
		this.cachedCount = -1;
	}

	private boolean hasToken() {
		// Only a count of zero or more skips the probe; the negative count set on reset and
		// lowered by nextToken always probes.
		if (this.cachedCount == 0) {
			return false;
		}
		if (this.cachedCount > 0) {
			return true;
		}
		// Probe ahead without consuming, then restore the state
		int savedPosition = this.position;
		boolean savedAtDelimiter = this.atDelimiter;
		boolean found;
		int currentPosition = this.position;
		boolean currentAtDelimiter = this.atDelimiter;
		found = this.advance();
		// advance leaves both fields unchanged only at position -1, so the loop ends at the end of
		// input.
		while (this.position != currentPosition || this.atDelimiter != currentAtDelimiter) {
			if (found) {
				this.position = savedPosition;
				this.atDelimiter = savedAtDelimiter;
				return true;
			}
			currentPosition = this.position;
			currentAtDelimiter = this.atDelimiter;
			found = this.advance();
		}
		this.position = savedPosition;
		this.atDelimiter = savedAtDelimiter;
		return false;
	}

	/**
	 * Trace "12|5" with "|": advance stops at 2, giving "12". The next call steps over the pipe
	 * (false, start becomes 3), then reaches -1, giving substring(3, 4) = "5". A third call
	 * changes nothing and throws NoSuchElementException.
	 */
	public final String nextToken() {
		int localPosition = this.position;
		boolean localAtDelimiter = this.atDelimiter;
		boolean flag = this.advance();
		while (this.position != localPosition || this.atDelimiter != localAtDelimiter) {
			if (flag) {
				this.cachedCount--;
				// With returnDelimiters set, an empty field is returned as "" rather than as the
				// delimiter.
				if (this.atDelimiter) {
					return "";
				}
				return this.source.substring(localPosition,
						(this.position != -1) ? this.position : this.length);
			} else {
				localPosition = this.position;
				localAtDelimiter = this.atDelimiter;
				flag = this.advance();
			}
		}
		throw new NoSuchElementException();
	}

	// Moves to the next boundary; returns true when a token ends there
	private boolean advance() {
		char c;
		// With returnDelimiters set, empty fields become tokens: this block catches an empty
		// source or a delimiter at tokenStart, the next one catches two adjacent delimiters, and
		// the final branch catches a trailing delimiter. So "a||b" yields "a", "", "b".
		if (returnDelimiters) {
			if (!this.atDelimiter) {
				if (tokenStart == position || (position == -1 && length == tokenStart)) {
					if (length == tokenStart) {
						atDelimiter = true;
						return true;
					}
					if ((c = source.charAt(position)) <= maxDelimiter) {
						if ((delimiters != null && delimiters.indexOf(c) != -1)
								|| (extraDelimiters != null && extraDelimiters.indexOf(c) != -1)) {
							atDelimiter = true;
							return true;
						}
					}
				}
			}
		}
		if (position != -1) {
			c = source.charAt(position);
			int nextDelimiter;
			if (returnDelimiters && !atDelimiter && position > tokenStart) {
				char previousChar = source.charAt(position - 1);
				if (c <= maxDelimiter && previousChar <= maxDelimiter && ((delimiters != null
						&& delimiters.indexOf(c) != -1) || extraDelimiters != null && extraDelimiters.indexOf(c) != -1)
						/* IS VALID DELIMITER */
						&& ((delimiters != null && delimiters.indexOf(previousChar) != -1)
								|| extraDelimiters != null && extraDelimiters.indexOf(previousChar) != -1)
						/* IS VALID DELIMITER */) {
					atDelimiter = true;
					return true;
				}

			}

			// findDelimiter needs a start inside the string, so at the last character there is no
			// next delimiter.
			nextDelimiter = position < length - 1 ? findDelimiter(position + 1) : -1;
			if (c <= maxDelimiter
					&& ((delimiters != null && delimiters.indexOf(c) != -1) || (extraDelimiters != null
							&& extraDelimiters.indexOf(c) != -1))
					/* IS VALID DELIMITER */) {
				// An extra delimiter ends a token one character on, so nextToken returns it alone.
				// A plain delimiter is stepped over with false, which moves nextToken's start past
				// it.
				if (extraDelimiters != null && extraDelimiters.indexOf(c) != -1) {
					atDelimiter = false;
					position = position < length - 1 ? (position + 1) : -1;
					return true;
				}
				atDelimiter = false;
				position = position < length - 1 ? (position + 1) : -1;
				return false;
			}
			position = nextDelimiter;
			atDelimiter = false;
			return true;
		} else if (returnDelimiters && !this.atDelimiter) {
			if (length > 0 && ((c = source.charAt(length - 1)) <= maxDelimiter
					&& ((delimiters != null && delimiters.indexOf(c) != -1)
							|| (extraDelimiters != null && extraDelimiters.indexOf(c) != -1))
					/* IS VALID DELIMITER */)) {
				atDelimiter = true;
				return true;
			}
			return false;
		}
		return false;
	}

	// Index of the next delimiter at or after index, or -1 if none
	private int findDelimiter(int index) {
		// A delimiter in the last character is still found, but a last non-delimiter gives -1.
		// Index must be below length, or charAt throws.
		int i;
		char ch;
		for (i = index; (ch = source.charAt(i)) > maxDelimiter
				|| (delimiters == null || delimiters.indexOf(ch) == -1)
						&& (extraDelimiters == null || extraDelimiters.indexOf(ch) == -1); i++) {
			if (i == length - 1) {
				return -1;
			}
		}
		return i;
	}

	public final boolean hasMoreElements() {
		return this.hasToken();
	}

	public final Object nextElement() {
		return this.nextToken();
	}

	private void setReturnDelimiters(boolean returnDelimiters) {
		this.cachedCount = -1;
		this.returnDelimiters = returnDelimiters;
	}

	public String source;

	public int length;

	public String delimiters;

	public String extraDelimiters;

	public boolean atDelimiter;

	public char maxDelimiter;

	public int position;

	public int tokenStart;

	public int cachedCount;

	public boolean returnDelimiters;

}
