// Stand-in for the Facebook SDK's sharer and its result (Facebook is not rebuilt here).
package com.facebook.share;

public interface Sharer {
	class Result {
	}
}
