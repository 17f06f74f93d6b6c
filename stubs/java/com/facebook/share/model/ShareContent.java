// Stand-in for the Facebook SDK 4.x ShareContent (com.facebook.share.model): what a ShareDialog shares.
package com.facebook.share.model;

public abstract class ShareContent {
}
