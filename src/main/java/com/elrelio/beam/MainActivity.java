/*
 * Shows one chat thread, picked by the "FRD_ID" intent extra and stored in Realm as a Chat, and
 * streams each edit of the input box to a bound NetworkService as MessagePacket objects. onCreate
 * builds the views, the friend header and the sliding friend drawer. onResume loads the
 * conversation and binds the service, and onServiceConnected wires the session, the connection
 * manager, the list adapter and the text watcher. Each outgoing packet goes two ways: sendMessage
 * routes it at once over a live connection, and sendMessages hands it to chatConnection.deliver on
 * a single-thread executor and then refreshes the thread through updateConversation on the UI
 * thread. Images are copied, cropped into a thumbnail and PUT to storage by ImageUploadTask. A
 * disk cache that maps image sources to local and thumbnail names is guarded by cacheLock and
 * opened by ImageCacheTask.
 */
package com.elrelio.beam;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ListFragment;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.util.ApiClient;
import app.util.AppUtils;
import app.util.PathUtils;

import com.elrelio.beam.util.ImageCopier;
import com.elrelio.beam.util.ImageCopyListener;

import com.jakewharton.disklrucache.DiskLruCache;

import com.elrelio.beam.broadcast.OneSignalNotificationHandler;
import com.elrelio.beam.customViews.InfoDialog;
import com.elrelio.beam.data.BeamState;
import com.elrelio.beam.data.Chat;
import com.elrelio.beam.data.ChatMessage;
import com.elrelio.beam.data.MessagePacket;
import com.elrelio.beam.data.OwnProfile;
import com.elrelio.beam.data.UserProfile;
import com.elrelio.beam.data.UserRecord;
import com.elrelio.beam.firstTime.InitialPageActivity;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.onesignal.OneSignal;
import com.squareup.picasso.Picasso;

import github.ankushsachdeva.emojicon.emoji.Emojicon;

import io.realm.OrderedRealmCollection;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import simplecropimage.CropImage;

public class MainActivity extends com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity implements PopupMenu.OnMenuItemClickListener
{
	Context context = this;
	/**
	 * Default Realm opened in onCreate; the conversation, its message list and most sequence
	 * updates are read and written through it on the UI thread, and onDestroy closes it only after
	 * earlier executor work has run.
	 */
	io.realm.Realm realm;

	final int typeText = 1;
	final int typeImage = 2;
	final int typeSticker = 3;
	final int typeLink = 4;
	/**
	 * Passed as the fourth string argument to ImageUploadTask, which parses it into fTag.
	 */
	int pendingCount;
	final int typeBotSpeed = 10;

	/**
	 * pendingImageInfo holds "sourcePath:uploadName". sendImage sets it together with pendingSend,
	 * and the copy callback consumes it once, reading the upload name from the part after the
	 * colon.
	 */
	boolean pendingSend = false;
	String pendingImageInfo;

	/**
	 * Snapshots of the input box taken by MessageTextWatcher: previousText before each edit,
	 * currentText after it. The watcher sets previousText before every onTextChanged, so
	 * bindChatService can reset both to null.
	 */
	String previousText;
	String currentText;
	MessageTextWatcher textWatcher;

	/**
	 * Guards diskCache and waitingCache. getCachedPath waits on this monitor and ImageCacheTask
	 * calls notifyAll on it once the open attempt is over.
	 */
	private final Object cacheLock = new Object();
	/**
	 * Stays true until ImageCacheTask has tried to open the cache. It is cleared even when opening
	 * fails, so waiters wake up and see a null diskCache.
	 */
	private boolean waitingCache = true;
	/**
	 * Lets chatConnection.sendNotification run only on the first appended text while this flag is
	 * false.
	 */
	boolean typingSent = false;
	/**
	 * Whether the friend is shown as present in the chat. updatePresence sets it from stored
	 * timestamps, and ChatHandler sets it from "presence" replies or from any incoming content.
	 */
	boolean inChatPresence = false;

	/**
	 * Managed Chat whose "friendName" equals friendId, loaded or created by
	 * loadFriendConversation.
	 */
	Chat friendConversation;
	String myId = null;
	/**
	 * Friend ids taken from the stored profile, with the user's own id removed and sorted; handed
	 * to the drawer fragment as "frdList".
	 */
	ArrayList<String> friendList = new ArrayList<>();
	protected ListFragment menuFragment;

	/**
	 * Message list of friendConversation, or an empty unmanaged list when no conversation exists;
	 * MessageAdapter renders it and the long-press actions index into it.
	 */
	io.realm.RealmList<ChatMessage> messages;
	/**
	 * Set when a camera result arrives before the chat service is bound; onServiceConnected then
	 * renames and sends the photo.
	 */
	boolean newPhotoPending = false;
	int pendingOther = 0;
	/**
	 * Counters for this visit. onPause adds them to OwnProfile and zeroes them, and
	 * updateConversation, the retract action and ImageUploadTask increase them.
	 */
	int sentTextCount = 0;
	int sentImageCount = 0;
	int uploadedCount = 0;
	int retractCount = 0;

	/**
	 * Stored under "timeOffset". Packet timestamps are (now - timeOffset) / 1000 in seconds, so
	 * now = 10,500 ms with an offset of 500 gives 10. The adapter adds the offset back before
	 * formatting message dates.
	 */
	long timeOffset = 0;
	/**
	 * Real-time mode, toggled by the pause_rt view only while the input is empty. It changes which
	 * packets MessageTextWatcher and sendTypedText send, and it is turned off after each sent
	 * message.
	 */
	boolean realTimeMode = false;
	/**
	 * Positions, in messages, of the delivered mark and of the sent (avatar) mark, recomputed by
	 * updateLastMessageIndex; -1 means none.
	 */
	int lastDeliveredIndex = -1;
	int lastSentIndex = -1;
	/**
	 * Milliseconds of typing for the current message. It is accumulated between typingStart and
	 * pause or send, kept across recreation through the saved state, and added to the profile as
	 * seconds in sendTypedText.
	 */
	int typingTime = 0;

	CallbackManager callbackManager;
	ShareDialog shareDialog;

	MessageAdapter messageAdapter;

	/**
	 * Static, so scroll posts and listeners can reach the views directly; both are reassigned by
	 * setupViews and setupListView on each creation.
	 */
	private static EditText messageInput;
	private static StickyListHeadersListView listView;
	private static final Spannable.Factory spannableFactory
			= Spannable.Factory.getInstance();
	private RelativeLayout mainLayout;

	/**
	 * A single thread, so packets passed to sendMessages reach chatConnection.deliver in
	 * submission order. The Realm close queued by onDestroy also runs only after earlier
	 * submissions.
	 */
	Executor executor = Executors.newSingleThreadExecutor();

	/**
	 * Eighty emoticon bitmaps loaded lazily by replaceEmoticons, indexed by emoticon number minus
	 * one.
	 */
	private static Bitmap[] emoticonBitmaps;
	/**
	 * Asset size chosen by detectDensity: 3 for 64x64, 2 for 42x42, anything else for 26x26.
	 */
	private static int densityBucket = 0;

	/**
	 * Entries keyed by a cleaned form of the source string, each with three values: 0 the source
	 * itself, 1 the local path, 2 the thumbnail name. It stays null if opening fails.
	 */
	private DiskLruCache diskCache;

	/**
	 * Static handles filled in onServiceConnected; sendMessage and networkReceiver fetch them
	 * again from networkService when they are missing.
	 */
	private static NetworkService.LocalBinder networkService;
	static ChatManager chatConnection;
	MqttConnection connectionState;
	static BeamState chatBot;

	/**
	 * Messenger to the service's chat handler, created in bindChatService; onPause sends it an
	 * empty message when it is set.
	 */
	Messenger serviceMessenger = null;
	String friendId = null;
	/**
	 * Set on every resume and cleared in onServiceConnected after that method has connected and
	 * sent an "in chat" presence packet.
	 */
	boolean openedFromIntent = false;

	static CredentialStore chatSession;
	/**
	 * Random id shared by every packet of the message being composed. A new one is drawn after
	 * each send, delete, resend or switch.
	 */
	static int sessionId;

	long resumeTime;
	/**
	 * presenceTime is the friend's stored "inchat" timestamp when it is recent, and onPause writes
	 * it back. skipPresence suppresses one leave-presence packet in onPause and is then cleared.
	 */
	long presenceTime = 0;
	boolean skipPresence = false;

	/**
	 * Static indices into the open thread: lastReadIndex is the conversation state and
	 * lastMessageIndex is the last list position, refreshed after each update. The adapter and
	 * onPause read lastReadIndex.
	 */
	static int lastReadIndex = 0;
	static int lastMessageIndex = 0;

	SharedPreferences prefs;

	Hashtable<Integer, String> emojiNames = new Hashtable<>();

	github.ankushsachdeva.emojicon.EmojiconsPopup emojiPopup;

	static String logTag = "Beam_App";

	static int pageCount = 0;

	boolean scrolling = false;
	FloatingActionButton scrollToBottomButton;
	long typingStart;

	static int scrollCount = 0;
	/**
	 * thumbMaxWidth is set per density in sendImage. The other two bound the uploaded image: 1280
	 * by 800 for landscape, 800 by 1280 for portrait or square photos.
	 */
	static int thumbMaxWidth = 200;
	static int maxLandscape = 1280;
	static int maxPortrait = 800;

	/**
	 * True when started with "isOnboarding". sendMessage then drops every packet, the action
	 * button is hidden and the drawer cannot be swiped.
	 */
	boolean onboarding = false;

	/**
	 * Handles messages sent back from the chat service.
	 */
	static class ChatHandler extends Handler {
		/**
		 * Weak reference, so a reply still queued on this handler does not keep a finished
		 * activity reachable.
		 */
		private WeakReference<MainActivity> activityRef;

		ChatHandler(MainActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// Both exits call chatConnection.waitOrNotify("notify"), so the handler signals once
			// for every message, even after the activity is gone.
			MainActivity activity = activityRef.get();
			if (activity == null) {
				chatConnection.waitOrNotify("notify");
				return;
			}
			Bundle bundle = msg.getData();
			// A bundle carries either a JSON packet under "content" or a boolean under "presence".
			if (bundle.getString("content") != null)
			{
				JSONObject message = null;
				try
				{
					message = new JSONObject(bundle.getString("content"));
					MessagePacket pkt = new MessagePacket(message);
					// Types 1, 3 and 4 and the errorcheck and resend actions form the same set
					// that sendMessages counts as a chat refresh. For the open friend the indices
					// are recomputed and the last message is marked read; for another friend only
					// the drawer counts and the badge change.
					if ((pkt.getType() == 1 || pkt.getType() == 3 ||
							pkt.getType() == 4 || pkt.getAction().equals(
							"errorcheck") || pkt.getAction().equals("resend")))
					{
						if (pkt.getSenderId().equals(activity.friendId))
						{
							activity.updateLastMessageIndex();
							activity.markRead(false);
						} else {
							activity.refreshMenu();
							activity.updateUnreadBadge();
						}
						// For the bot, an errorcheck packet also recomputes the indices, covering
						// packets whose sender is the bot while another chat is open.
						if (pkt.getSenderId().equals(AppConstants.BOT_EMAIL) &&
								pkt.getAction().equals("errorcheck"))
						{
							activity.updateLastMessageIndex();
						}
					} else if (pkt.getAction().equals("read"))
					{
						activity.updateLastMessageIndex();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Rebuilds the derived state from the live conversation after any content packet.
				// An empty list gives lastMessageIndex -1.
				chatBot = new BeamState(activity.friendConversation.getLastMessage());
				lastMessageIndex = activity.messages.size() - 1;
				lastReadIndex = activity.friendConversation.getState();
				activity.messageAdapter.notifyDataSetChanged();
				activity.updateSendButton();

				// Any content packet from the service also means the friend is present, so the
				// presence label flips without waiting for a "presence" reply.
				if (!activity.inChatPresence) {
					activity.inChatPresence = true;
					activity.updatePresenceView();
				}
			} else if (bundle.containsKey("presence")) {
				// Presence-only replies just update the flag and the label.
				activity.inChatPresence = bundle.getBoolean("presence");
				activity.updatePresenceView();
			}
			// Runs after both branches, so the service gets its notify whether or not the bundle
			// could be parsed.
			chatConnection.waitOrNotify("notify");
		}
	}

	/**
	 * Casts menuFragment, so the drawer must be a FriendDrawerFragment, which loadFriendList
	 * creates.
	 */
	public void refreshMenu()
	{
		((FriendDrawerFragment) menuFragment).refreshUnreadCounts();
	}

	/**
	 * Sums unread counts over every Chat except the one open here. For example, two other chats
	 * with 2 and 3 unread hide the back text and show "5"; a total of 0 shows the back text again.
	 */
	public void updateUnreadBadge()
	{
		int count = 0;
		for (Chat c:realm.where(Chat.class).findAll()) {
			if (!c.getTitle().equals(friendId))
				count += c.getUnreadCount();
		}
		TextView textView = (TextView) findViewById(R.id.back_text);
		TextView badgeView = (TextView) findViewById(R.id.ab_badge);

		// Both views are looked up by id, and nothing changes unless both are found.
		if (textView != null && badgeView != null) {
			if (count == 0) {
				textView.setVisibility(View.VISIBLE);
				badgeView.setVisibility(View.GONE);
			} else {
				textView.setVisibility(View.GONE);
				badgeView.setVisibility(View.VISIBLE);
				badgeView.setText(String.valueOf(count));
			}
		}
	}

	/**
	 * True while the list is being dragged or flung, as set by the scroll listener in
	 * onServiceConnected; scrollToPosition then skips its automatic scroll.
	 */
	private boolean userScrolling = false;

	/**
	 * Posted, so the scroll runs after the pending layout pass, and userScrolling is checked when
	 * it runs rather than when it is queued.
	 */
	private void scrollToPosition (final int mPosition){

		listView.post(new Runnable() {
			@Override
			public void run() {

				if(!userScrolling)
				{
					listView.smoothScrollToPosition(mPosition);
				}
			}
		});
	}

	/**
	 * Needs chatConnection to be set, so it is called only from onServiceConnected and
	 * switchFriend. The message carries the friend id under "frd_id" and replyMessenger as its
	 * reply address, which routes service replies into ChatHandler.
	 */
	void bindChatService() {
		Message msg = Message.obtain();
		chatConnection.bindMessenger();
		serviceMessenger = new Messenger(chatConnection.messenger.getBinder());
		Bundle bundle = new Bundle();
		bundle.putString("frd_id", friendId);
		msg.setData(bundle);
		msg.replyTo = replyMessenger;

		try {
			serviceMessenger.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		// Tells the session which chat is open, then resets the send button and the watcher's text
		// snapshots for the new thread.
		chatConnection.switchFriend(friendId);
		updateSendButton();
		previousText = null;
		currentText = null;
	}

	/**
	 * Loads the conversation before scrolling, because scrolling uses the new adapter's count. The
	 * service is started when it is not running and then bound; onServiceConnected finishes the
	 * setup. A pending notification for this friend, kept as JSON with an "id" under the friend's
	 * key in the default preferences, is cancelled.
	 */
	@Override
	protected void onResume()
	{
        AppEventsLogger.activateApp(this, "YOUR_FACEBOOK_APP_ID");
		resumeTime = Calendar.getInstance().getTimeInMillis();
		// Consumed once by onServiceConnected to connect and announce presence for this visit.
		openedFromIntent = true;
		super.onResume();
		InitApplication.setInForeground();
		OneSignalNotificationHandler handler = OneSignalNotificationHandler.getInstance();
		if (handler != null) {
			handler.init(context);
		}

		OneSignal.onResumed();
		chatBot.finishBeam();
		pageCount = 0;

		Intent intent = new Intent(this, NetworkService.class);
		loadFriendConversation();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

		// Uses the adapter just created by loadFriendConversation; it becomes the list's adapter
		// only in onServiceConnected.
		scrollToPosition(messageAdapter.getCount() - 1);

		if (!AppUtils.isServiceRunning(context, NetworkService.class)) {
			context.startService(intent);
		}

		bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

		String regID = "notification";
		if (regID != null) {
			NotificationManager manager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
			// The friend's key holds JSON with the notification "id"; a parse failure is printed
			// and the notification stays.
			if (preferences.contains(friendId)) {
				try {
					JSONObject jsonObject = new JSONObject(preferences.getString(friendId, ""));
					int notificationId = jsonObject.getInt("id");
					manager.cancel(notificationId);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		updatePresence();
		// Restarts the typing clock when a draft survived the pause, matching the elapsed time
		// onPause added to typingTime.
		if (messageInput.getText().length() > 0)
			typingStart = Calendar.getInstance().getTimeInMillis();
	}

	/**
	 * Stored "inchat" JSON maps friend ids to the last presence time in milliseconds, and a friend
	 * counts as present for 120,000 ms after it. For example, a stored 1,000,000 is present at
	 * 1,100,000 but away at 1,130,000. The bot and onboarding always show as present.
	 */
	void updatePresence() {
		inChatPresence = false;
		presenceTime = 0;
		if (!onboarding && !friendId.equals(AppConstants.BOT_EMAIL)) {
			if (prefs.contains("inchat")) {
				try {
					JSONObject object = new JSONObject(prefs.getString("inchat", ""));
					long t = Calendar.getInstance().getTimeInMillis();
					if (object.has(friendId) && object.getLong(friendId) + 120000L > t) {
						presenceTime = object.getLong(friendId);
						inChatPresence = true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			inChatPresence = true;
		}
		updatePresenceView();
	}

	void updatePresenceView() {
		TextView textView = (TextView) findViewById(R.id.ab_presence);
		if (inChatPresence) {
			textView.setText(R.string.ma_present);
			textView.setTextColor(getResources().getColor(R.color.beam_blue));
		} else {
			textView.setText(R.string.ma_away);
			textView.setTextColor(getResources().getColor(R.color.almid_gray));
		}
	}

	/**
	 * Adds the visit's length to "time_in_app" in whole seconds, so a resume at 10,000 ms and a
	 * pause at 75,500 ms add 65. It then restarts the bot scheduler when needed, announces
	 * leaving, sends an empty message to the service, unbinds and stops the service, and folds
	 * this visit's counters into the profile.
	 */
	@Override
	protected void onPause()
	{
		InitApplication.clearInForeground();
		int dur = (int) ((Calendar.getInstance().getTimeInMillis() - resumeTime) / 1000L);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

		int timeInApp = preferences.getInt("time_in_app", 0) + dur;
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("time_in_app", timeInApp);
		editor.apply();

		Message msg = Message.obtain();
		msg.replyTo = null;

		if (friendId.equals(AppConstants.BOT_EMAIL) && chatConnection != null && !onboarding) {
			// A lastReadIndex of 0 is reloaded from the conversation state. With state n above 0,
			// the message at n - 1 supplies the media value and the numeric sender id passed to
			// restartScheduler; when the conversation isSound, null and 0 are passed instead.
			if (lastReadIndex == 0)
				lastReadIndex = friendConversation.getState();
			if (lastReadIndex > 0) {
				if (!friendConversation.isSound()) {
					ChatMessage m = friendConversation.getMessages().get(lastReadIndex - 1);
					chatConnection.restartScheduler("both", m.getMediaUrl(), Integer.valueOf(m.getSenderId()));
				} else {
					chatConnection.restartScheduler("both", null, 0);
				}
			}
		}

		// Leave presence goes only to a real friend over an active connection. One pending
		// skipPresence swallows exactly one such packet.
		if (connectionState != null && connectionState.isActiveConnected() && !friendId.equals(AppConstants.BOT_EMAIL)) {
			if (!skipPresence) {
				MessagePacket packet = new MessagePacket(myId, false, friendId);
				sendMessage(packet);
			} else {
				skipPresence = false;
			}
		}
		// Only updates an entry that already exists for this friend, writing back the presence
		// time last read in updatePresence.
		if (preferences.contains("inchat")) {
			try {
				JSONObject object = new JSONObject(preferences.getString("inchat", ""));
				if (object.has(friendId)) {
					object.put(friendId, presenceTime);
					editor.putString("inchat", object.toString());
					editor.apply();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The message has no data and no replyTo, unlike the one bindChatService sends.
		try {
			if (serviceMessenger != null)
				serviceMessenger.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		// Detaches the session from this chat and stops syncing before unbinding, while the binder
		// is still usable.
		if (chatConnection != null)
			chatConnection.switchFriend(null);
		if (networkService != null)
			networkService.stopSync();
		unbindService(serviceConnection);
		stopService(new Intent(this, com.elrelio.beam.NetworkService.class));
		scrollCount = 0;
		if (messageInput != null)
			messageInput.removeTextChangedListener(textWatcher);
		super.onPause();
		try
		{
			OneSignal.onPaused();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		OneSignalNotificationHandler handler = OneSignalNotificationHandler.getInstance();
		if (handler != null) {
			handler.init(null);
		}

		// Sync statistics
		if ((sentTextCount != 0 || sentImageCount != 0 || uploadedCount != 0 || retractCount != 0) && preferences.contains("profile")) {
			if (!friendId.equals(AppConstants.BOT_EMAIL)) {
				// Counts from the bot chat are not added to the profile, but the counters below
				// are cleared either way.
				OwnProfile profile = OwnProfile.load(preferences);
				int sent = profile.getMsgSent() + sentTextCount;
				int beamin = profile.getBeamins() + sentImageCount;
				int shared = profile.getPicSent() + uploadedCount;
				int deleted = profile.getMsgRetracted() + retractCount;
				profile.setMsgSent(sent);
				profile.setBeamins(beamin);
				profile.setMsgRetracted(deleted);
				profile.setPicSent(shared);
				profile.setEdited(String.valueOf(Calendar.getInstance().getTimeInMillis()));
				profile.setStatsModified(true);
				profile.save(preferences);
			}
			// Cleared only when at least one counter was non-zero and a "profile" entry exists;
			// otherwise the counts carry over to the next pause.
			sentTextCount = 0;
			sentImageCount = 0;
			uploadedCount = 0;
			retractCount = 0;
		}
		// Closes the current typing span that onResume or the watcher opened.
		if (messageInput.getText().length() > 0)
			typingTime += Calendar.getInstance().getTimeInMillis() - typingStart;
	}

	/**
	 * Only typingTime is carried across recreation; everything else is rebuilt from Realm and
	 * preferences.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("typingTime", typingTime);
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
		typingTime = inState.getInt("typingTime");
	}

	/**
	 * Routes one packet over the live connection. Onboarding and the bot are dropped silently.
	 * When no connection is active, it pulls the session and manager from the bound service and
	 * routes only if that manager is active; otherwise the packet is not routed, though callers
	 * still pass it to sendMessages.
	 */
	private void sendMessage(MessagePacket msgObject)
	{
		if (onboarding || friendId.equals(AppConstants.BOT_EMAIL))
			return;
		if (connectionState != null && connectionState.isActiveConnected()) {
			chatConnection.routeMessage(msgObject);
		} else if (networkService != null) {
			// Fetches the session only when it is missing, but always re-reads the manager so a
			// reconnect is seen.
			if (chatConnection == null)
				chatConnection = networkService.getSession();
			connectionState = networkService.getManager();
			if (chatConnection != null && connectionState != null && connectionState.isActiveConnected()) {
				chatConnection.routeMessage(msgObject);
			}
		}
	}

	/**
	 * setIntent must come first so loadFriend reads the new intent's "FRD_ID".
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		setIntent(intent);
		loadFriend();
	}

	/**
	 * setupViews runs before loadFriend because loadFriend uses prefs and the header views, and
	 * loadFriend sets friendId and myId before loadFriendList reads them. The image cache starts
	 * opening in the background here, and getCachedPath blocks until that open attempt is over.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		realm = io.realm.Realm.getDefaultInstance();

		onboarding = getIntent().getBooleanExtra("isOnboarding", false);
		setupViews();
		loadFriend();
		loadFriendList(savedInstanceState);

		ProfileSync.getInstance(this).setOnline(true);

		Tracker t = ((InitApplication) getApplication()).getTracker(
				InitApplication.TrackerName.APP_TRACKER);
		t.setScreenName("chat screen");
		t.send(new HitBuilders.AppViewBuilder().build());

		// The cache lives in external cache storage when it can, otherwise in internal cache,
		// under "img_name_mapping".
		File cacheFile = getCacheFile(this, "img_name_mapping");
		new ImageCacheTask().execute(new File[]{cacheFile});

		// The login callbacks take no action; the manager is kept so onActivityResult can forward
		// results to it.
		callbackManager = CallbackManager.Factory.create();
		shareDialog = new ShareDialog(this);
		LoginManager.getInstance().registerCallback(callbackManager,
				new FacebookCallback<LoginResult>() {
					@Override
					public void onSuccess(LoginResult loginResult) {
						handleLogin(loginResult);
					}

					public void handleLogin(LoginResult result) {
					}

					@Override
					public void onCancel() {
					}

					@Override
					public void onError(FacebookException exception) {
					}
				});

		// Reassigned here after setupViews already set it; timeOffset must be read before any
		// packet is timestamped.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		timeOffset = prefs.getLong("timeOffset", 0);
		// Receives local "network" broadcasts to update the connection banner; onDestroy
		// unregisters it.
		android.support.v4.content.LocalBroadcastManager.getInstance(this).registerReceiver(
				networkReceiver, new IntentFilter("network"));
		emojiPopup = new github.ankushsachdeva.emojicon.EmojiconsPopup(mainLayout, this);
		emojiPopup.setSizeForSoftKeyboard();
		emojiPopup.setOnSoftKeyboardOpenCloseListener(new github.ankushsachdeva.emojicon.EmojiconsPopup.OnSoftKeyboardOpenCloseListener()
		{
			@Override
			public void onKeyboardOpen(int changedKeyboardHeight) {

			}

			@Override
			public void onKeyboardClose() {
				// Closing the keyboard also dismisses the emoji panel and restores the sticker
				// icon on the toggle.
				if (emojiPopup.isShowing()) {
					emojiPopup.dismiss();
				}
				((ImageButton) findViewById(R.id.emoji_switch)).setImageResource(R.drawable.si_stickers);
			}
		});

		emojiPopup.setOnEmojiconClickedListener(new github.ankushsachdeva.emojicon.EmojiconGridView.OnEmojiconClickedListener() {
			@Override
			public void onEmojiconClicked(Emojicon emojicon)
			{
				if (messageInput == null || emojicon == null)
				{
					return;
				}

				// Replaces the current selection with the emoji. The min and max allow a selection
				// made backwards, and a negative start means there is no cursor, so the emoji is
				// appended.
				int start = messageInput.getSelectionStart();
				int end = messageInput.getSelectionEnd();
				if (start < 0)
				{
					messageInput.append(emojicon.getEmoji());
				} else
				{
					messageInput.getText().replace(Math.min(start, end),
							Math.max(start, end), emojicon.getEmoji(), 0,
							emojicon.getEmoji().length());
				}
			}
		});

		emojiPopup.setOnEmojiconBackspaceClickedListener(new github.ankushsachdeva.emojicon.EmojiconsPopup.OnEmojiconBackspaceClickedListener()
		{
			@Override
			public void onEmojiconBackspaceClicked(View v)
			{
				// A synthetic DEL key press, so the deletion reaches the text watcher like a typed
				// backspace and emoticon spans are cleaned up the same way.
				KeyEvent event = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL,
						0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
				messageInput.dispatchKeyEvent(event);
			}
		});

		emojiPopup.setOnStickerClickedListener(new github.ankushsachdeva.emojicon.EmojiconsPopup.OnStickerClickedListener()
		{
			@Override
			public void onStickerClicked(int index, int tag)
			{
				// Flushes any typed draft first, so a sticker always follows the text before it.
				sendTypedText();
				long timestamp = (Calendar.getInstance().getTimeInMillis() - timeOffset) / 1000;
				String value = "";

				// Builds a drawable name from the tab tag and a 1-based, two-digit index, so tag 3
				// with index 0 gives "bot01" and tag 4 with index 11 gives "smiley12". Other tags
				// send an empty value.
				if (tag == 3) {
					value = "bot"+String.format("%02d", index+1);
				} else if (tag == 4) {
					value = "smiley"+String.format("%02d", index+1);
				}

				// The tag is used as the packet type, and the adapter's sticker branch later
				// resolves the stored name as a drawable resource.
				MessagePacket pkt = new MessagePacket(tag, myId, "", value,
						timestamp, sessionId, friendId);
				sendMessage(pkt);
				sendMessages(pkt);
			}
		});
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // A draft is flushed only when the conversation allows typed messages; an
            // IllegalStateException from the conversation object is printed and teardown
            // continues.
            if (!friendConversation.isNotifications() && friendConversation.getMessageType() > 0) {
                sendTypedText();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        // Closed on the UI thread only after the deliveries already queued by sendMessages, whose
        // updateConversation still writes through this Realm.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!realm.isClosed()) {
                            realm.close();
                        }
                    }
                });
            }
        });
        // Remaining teardown: the backup connection is dropped, the receiver unregistered, and
        // stats still flagged as modified are uploaded.
        if (connectionState!=null) {
        	connectionState.disconnectBackup();
        }
	    android.support.v4.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(networkReceiver);
		OwnProfile profile = OwnProfile.load(prefs);
		if (profile.isStatsModified()) {
			profile.setStatsModified(false);
			profile.save(prefs);
			ProfileSync.getInstance(context).uploadStats();
		}
    }

    /**
     * Hides the keyboard and finishes directly, without calling the superclass.
     */
    @Override
    public void onBackPressed()
    {
		InputMethodManager inputMethodManager = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(messageInput
				.getWindowToken(), 0);
		finish();
    }

    /**
     * Chooses internal cache when external storage is unmounted and removable, or when there is no
     * external cache directory at all; the && binds before the ||.
     */
    public static File getCacheFile(Context context, String uniqueName) {
		String cachePath;
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				&& Environment.isExternalStorageRemovable()
				|| context.getExternalCacheDir() == null) {
			cachePath = context.getCacheDir().getPath();
		} else {
			cachePath = context.getExternalCacheDir().getPath();
		}
		return new File(cachePath + File.separator + uniqueName);
	}

	public void cacheMessage(String content, String localPath, String thumbPath)
	{
		String key = content.replaceAll("[^A-Za-z0-9]", "").toLowerCase();
		if (key.length() > 64)
		    key = key.substring(0, 64);
		synchronized (cacheLock)
		{
			try
			{
				// Unlike getCachedPath this does not wait for the cache to open, so an entry is
				// skipped while diskCache is still null.
				if (diskCache != null && diskCache.get(key) == null)
				{
					DiskLruCache.Editor section = diskCache.edit(key);
					section.set(0, content);
					section.set(1, localPath);
					section.set(2, thumbPath);
					section.commit();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Looks up a field for a source string: "local" reads slot 1, "thumb" slot 2, and any other
	 * value slot 0. It returns null when the cache is missing or has no entry. It can block the
	 * calling thread, including the UI thread, until ImageCacheTask finishes.
	 */
	public String getCachedPath(String content, String which)
	{
		String key = content.replaceAll("[^A-Za-z0-9]", "").toLowerCase();
		int index = 0;
        String res = null;

		if (key.length() > 64)
		{
			key = key.substring(0, 64);
		}

		// Builds the key the same way as cacheMessage, so both methods find the same entry.
		if (which.equals("local"))
		{
			index = 1;
		} else if (which.equals("thumb"))
		{
			index = 2;
		}

		synchronized (cacheLock)
		{
			// Wait for initialization.
			while (waitingCache) {
				try
				{
					cacheLock.wait();
				} catch (InterruptedException e) {}
			}
			// A missing cache after initialization means opening failed, and every lookup returns
			// null.
			if (diskCache != null)
			{
				try
				{
					DiskLruCache.Snapshot snapshot = diskCache.get(key);
					if (snapshot != null)
					{
						// Different sources can reduce to the same key, so slot 0 must match the
						// full source or the entry counts as a miss.
						if (!content.equals(snapshot.getString(0)))
							return null;
						res = snapshot.getString(index);
						snapshot.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return res;
	}

	/**
	 * Request codes: 1 picks a chat background and 3 is its crop result, 2 sends an image from the
	 * gallery, 4 sends a camera photo, and 10 is a speech result that is only logged. Nothing
	 * happens unless the result is RESULT_OK.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		callbackManager.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK)
		{
			// The picked image is first copied to "tmp_chatBkg.jpg" in the app's beam folder, and
			// the crop step then writes the final "chatBkg.jpg".
			if (requestCode == 1)
			{
				String src_path = this.context.getExternalFilesDir(null) + "/beam/";
				Uri uri = data.getData();
				String localPath = PathUtils.getPath(context, uri);

				ImageCopier imageCopier = new ImageCopier(localPath, src_path, false, "tmp_" +
						"chatBkg.jpg", true);
				imageCopier.setListener(new ImageCopyListener() {
					@Override
					public void onCopied(final String destinationPath) {
						String path = MainActivity.this.context.getExternalFilesDir(null) +
								"/beam";
						// Creates the beam folder and an empty target file before cropping, so the
						// crop has a destination.
						File beamDir = new File(path);
						if (!beamDir.exists()) {
							beamDir.mkdir();
						}
						String destPath = MainActivity.this.context.getExternalFilesDir(null) +
								"/beam/chatBkg.jpg";
						File destFile = new File(destPath);
						try {
							destFile.createNewFile();
						} catch (IOException e) {
							e.printStackTrace();
						}

						// The crop's aspect and output size are the screen less the action bar and
						// the status bar, with the status bar height taken from the visible window
						// frame.
						Display display = MainActivity.this.getWindowManager().getDefaultDisplay();
						DisplayMetrics dm = getResources().getDisplayMetrics();
						display.getMetrics(dm);
						Rect rectangle = new Rect();
						Window window = MainActivity.this.getWindow();
						window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
						int statusBarHeight = rectangle.top;

						Intent cropImage = new Intent(MainActivity.this.context, CropImage.class);
						cropImage.putExtra("image-path", destinationPath);
						cropImage.putExtra("scale", true);
						cropImage.putExtra("aspectX", dm.widthPixels);
						// Target is the screen minus the action bar and status bar. Example:
						// 1080x1920 with a 168 px bar and 72 px status bar gives 1080x1680.
						cropImage.putExtra("aspectY", dm.heightPixels - MainActivity.this.getResources().getDimensionPixelSize(R.dimen.ab_height_rd) - statusBarHeight);
						cropImage.putExtra("outputX", dm.widthPixels);
						cropImage.putExtra("outputY", dm.heightPixels - MainActivity.this.getResources().getDimensionPixelSize(R.dimen.ab_height_rd) - statusBarHeight);
						cropImage.putExtra("dest-path", destPath);
						MainActivity.this.startActivityForResult(cropImage, 3);
					}
				});
                imageCopier.setContext(context);
                imageCopier.start();

			} else if (requestCode == 3)
			{
				// A missing "image-path" leaves the old background and preferences unchanged.
				String path = data.getStringExtra("image-path");
				if (path != null)
				{
					String bkgPath = this.context.getExternalFilesDir(null) + "/beam/chatBkg.jpg";
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("bkgPath", bkgPath);
					editor.apply();

					if (bkgPath != null)
					{
						ImageView iv = (ImageView) findViewById(R.id.imageView1);
						if (bkgPath.equals("default"))
						{
							iv.setImageResource(R.drawable.beam_background);
						} else {
							File file = new File(bkgPath);
							// A zero-length file falls back to the default artwork and returns
							// early, so the temporary copy is not deleted on this path.
							if (file.length() == 0)
							{
								iv.setImageResource(R.drawable.beam_background);
								return;
							}
							iv.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
						}
					}
					// Only the temporary copy made for request 1 is deleted; any other returned
					// path is kept.
					if (path.equals(this.context.getExternalFilesDir(null) + "/beam/tmp_chatBkg.jpg")) {
						File file = new File(path);
						file.delete();
					}
				}
			} else if (requestCode == 4)
			{
				// The camera wrote to the fixed "newphoto.jpg" set by takePhoto. It is renamed to
				// a millisecond timestamp, for example "1234.jpg", so the next capture cannot
				// overwrite it.
				File path = new File(Environment.getExternalStorageDirectory() + "/Beam/");
				path.mkdirs();
				String name = String.valueOf(Calendar.getInstance().getTimeInMillis()) + ".jpg";
				File file = new File(path, "newphoto.jpg");
				File dest = new File(path, name);
				// Without a session the rename and send wait for onServiceConnected, which repeats
				// the same steps.
				if (file.exists()) {
					if (chatConnection == null) {
						newPhotoPending = true;
					} else {
						if (file.renameTo(dest))
						{
							file.delete();
							sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(dest)));
							sendImage(dest.getAbsolutePath());
						}
					}
				}
			} else if (requestCode == 2)
			{
				String filePath = PathUtils.getPath(context, data.getData());
				sendImage(filePath);
			} else if (requestCode == 10 && data != null) {
				// Speech results are logged and not sent.
				ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				Log.d(logTag, "stt " + result.get(0));
			}
		}
	}

	/**
	 * Finds the Chat by "friendName" or creates one. The copy is queried again after the commit so
	 * friendConversation is the managed object. Opening the chat resets its unread count, and a
	 * new adapter over the messages is created.
	 */
	private void loadFriendConversation()
	{
		friendConversation = realm.where(Chat.class)
				.equalTo("friendName", friendId).findFirst();
		if (friendConversation == null)
		{
			friendConversation = new Chat(friendId);
			realm.beginTransaction();
			realm.copyToRealm(friendConversation);
			realm.commitTransaction();
			// Querying again rather than keeping the local object means later setters act on the
			// stored record.
			friendConversation = realm.where(Chat.class)
					.equalTo("friendName", friendId).findFirst();
		}
		if (friendConversation != null)
		{
			messages = friendConversation.getMessages();
			// The write happens only when the count is non-zero, which avoids an empty transaction
			// on every open.
			if (friendConversation.getUnreadCount() != 0)
			{
				realm.beginTransaction();
				friendConversation.setUnreadCount(0);
				realm.commitTransaction();
			}
		}

		// An unmanaged empty list keeps the adapter and the indexers working when no conversation
		// could be loaded.
		if (messages == null)
			messages = new io.realm.RealmList<>();
		if (messages.size() > 0)
			updateLastMessageIndex();
		messageAdapter = new MessageAdapter(context, messages);
	}

	/**
	 * Blue "Beam out" unless (the conversation is not sound and chatBot.state is 2) or (the state
	 * is not 2 and chatBot.direct), which gives red "Beam in". For example, state 2 with sound
	 * false gives red, and state 1 with direct false gives blue.
	 */
	private void updateSendButton()
	{
		boolean sendMode = !((!friendConversation.isSound() && chatBot.state == 2)
				|| (chatBot.state != 2 && chatBot.direct));
		ImageButton button = (ImageButton) findViewById(R.id.send_button);

		if (sendMode)
		{
			button.setBackgroundResource(R.drawable.send_blue_gradient_rd);
			messageInput.setHint(Html.fromHtml("<b>Beam out...</b>"));
		} else {
			button.setBackgroundResource(R.drawable.send_red_gradient_rd);
			messageInput.setHint(Html.fromHtml("<b>Beam in...</b>"));
		}
	}

	/**
	 * Fills entries 0 to 79 from assets "A01.png" to "A80.png".
	 */
	private void loadEmoticons()
	{
		emoticonBitmaps = new Bitmap[80];
		for (short i=0; i<80; i++)
		{
			emoticonBitmaps[i] = loadEmoticon("A" + String.format("%02d", i+1) + ".png");
		}
	}

	/**
	 * Re-detects the density on each call, then opens the asset from the folder matching
	 * densityBucket. An open failure is printed and the stream stays null.
	 */
	private Bitmap loadEmoticon(String path)
	{
		detectDensity();
		InputStream ims = null;
		AssetManager assetManager = getAssets();

		// try to load png from assets

		try
		{
			if (densityBucket == 3) {
				ims = assetManager.open("emoticons/64x64/BLUE/" + path);
			} else if (densityBucket == 2) {
				ims = assetManager.open("emoticons/42x42/BLUE/" + path);
			} else {
				ims = assetManager.open("emoticons/26x26/BLUE/" + path);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return BitmapFactory.decodeStream(ims, null, null);
	}

	/**
	 * Only exact hdpi, xhdpi and xxhdpi values match; every other density, such as mdpi or
	 * xxxhdpi, uses bucket 1 and the 26x26 assets.
	 */
	private void detectDensity()
	{
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics dm = getResources().getDisplayMetrics();
		display.getMetrics(dm);

		if (DisplayMetrics.DENSITY_HIGH == dm.densityDpi)
		{
			densityBucket = 1;
		} else if (DisplayMetrics.DENSITY_XHIGH == dm.densityDpi)
		{
			densityBucket = 2;
		} else if (DisplayMetrics.DENSITY_XXHIGH == dm.densityDpi)
		{
			densityBucket = 3;
		} else {
			densityBucket = 1;
		}
	}

	/**
	 * Places an image span over each "[Ann]" token. Spans lying wholly inside a match are removed
	 * first; if any span reaches outside the match, the token is left alone. Returns true when at
	 * least one token was handled.
	 */
	private boolean replaceEmoticons(Context context, Spannable spannable)
	{
		String pattern = "\\[A[0-9]{2}\\]";
		boolean hasChange = false;

		Matcher matcher = Pattern.compile(pattern).matcher(spannable);
		// check all occurrences
		while (matcher.find())
		{
			boolean skip = true;

			// remove the spans lying inside the match; stop at the first one that does not
			ImageSpan[] result = spannable.getSpans(matcher.start(), matcher.end(),
					ImageSpan.class);
			for (ImageSpan span : result)
			{
				if (spannable.getSpanStart(span) >= matcher.start() &&
						spannable.getSpanEnd(span) <= matcher.end())
				{
					spannable.removeSpan(span);
				} else {
					skip = false;
					break;
				}
			}

			// The id is the token's digits, so "[A07]" gives 7 and bitmap index 6. Ids outside 1
			// to 80, such as "[A00]", get no span but still count as a change.
			if (skip) {
				int id = Integer.valueOf(
						spannable.subSequence(matcher.start(), matcher.end()).toString().replaceAll("[^0-9]", ""));
				if (emoticonBitmaps == null)
				{
					loadEmoticons();
				}
				if (id >= 1 && id <= emoticonBitmaps.length)
				{
					Drawable drawable = new BitmapDrawable(context.getResources(), emoticonBitmaps[id-1]);
					drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
							drawable.getIntrinsicHeight());
					ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
					spannable.setSpan(span, matcher.start(), matcher.end(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				hasChange = true;
			}
		}
		return hasChange;
	}

	/**
	 * Returns null when no token was handled, and the adapter then shows the plain string instead.
	 */
	public Spannable toSpannable(Context context, CharSequence cs)
	{
		Spannable spannable = spannableFactory.newSpannable(cs);
		if (!replaceEmoticons(context, spannable))
		{
			spannable = null;
		}
		return spannable;
	}


	/**
	 * Chooses the friend menu when the stored profile lists this friend and the add-friend menu
	 * otherwise, which includes an unreadable profile.
	 */
	public void showMenu(View v)
	{
		PopupMenu popup = new PopupMenu(this, v);
		popup.setOnMenuItemClickListener(this);

		boolean has_friend = false;
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		try {
			JSONObject profile = new JSONObject(preferences.getString("profile", ""));
			UserProfile userProfile = new UserProfile(true, profile);
			has_friend = userProfile.hasFriend(friendId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (has_friend)
		{
			popup.inflate(R.menu.main_activity);
		} else {
			popup.inflate(R.menu.main_activity_addfrd);
		}

		popup.show();
	}

	/**
	 * When the keyboard is already open the panel is shown at once. Otherwise the input takes
	 * focus, the panel is queued with showAtBottomPending and the keyboard is requested. The
	 * toggle icon follows the panel's state.
	 */
	void toggleEmojiPanel(ImageButton button)
	{
		if (!emojiPopup.isShowing()) {
			if (emojiPopup.isKeyBoardOpen()) {
				emojiPopup.showAtBottom();
			} else {
				messageInput.setFocusableInTouchMode(true);
				messageInput.requestFocus();
				emojiPopup.showAtBottomPending();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(messageInput, InputMethodManager.SHOW_IMPLICIT);
			}
			button.setImageResource(R.drawable.emoji_button_kb);
		} else {
			emojiPopup.dismiss();
			button.setImageResource(R.drawable.si_stickers);
		}
	}

	/**
	 * Real friends get the phone menu. In the bot chat, a running tutorial retitles the start item
	 * to "stop" and hides "continue", and "continue" is also hidden when no "tutProgress" is
	 * stored.
	 */
	void showPhoneMenu(View v) {
		PopupMenu popup = new PopupMenu(this, v);
		popup.setOnMenuItemClickListener(this);
		if (!friendId.equals(AppConstants.BOT_EMAIL)) {
			popup.inflate(R.menu.phone_icon_main_activity);
		} else {
			popup.inflate(R.menu.phone_icon_main_activity_bot);
			if (chatConnection.isOnboarding()) {
				popup.getMenu().findItem(R.id.action_startTutorial).setTitle(R.string.stop_tutorial);
				popup.getMenu().findItem(R.id.action_contTutorial).setEnabled(false).setVisible(false);
			} else if (!PreferenceManager.getDefaultSharedPreferences(this).contains("tutProgress")) {
				popup.getMenu().findItem(R.id.action_contTutorial).setEnabled(false).setVisible(false);
			}
		}
		popup.show();
	}

	/**
	 * Sends the whole draft as one message. It returns early on an empty input, or when not in
	 * real-time mode and the conversation isNotifications or has messageType 0 or less. An empty
	 * friendId only shows an error toast.
	 */
	private void sendTypedText()
	{
		if (messageInput != null && (
				messageInput.getText().toString().length() == 0 ||
						(!realTimeMode &&
								(friendConversation.isNotifications() || friendConversation.getMessageType() <= 0))
		)) {
			return;
		}
		if (friendId.equals(""))
		{
			Toast toast = Toast.makeText(context, R.string.invalid_acct, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.TOP, 0, 200);
			toast.show();
		} else {
			long timestamp = (Calendar.getInstance().getTimeInMillis() - timeOffset) / 1000;
			MessagePacket pkt = null;
			String content = messageInput.getText().toString();
			// In real-time mode the full text goes out first as "add", then as "errorcheck"; both
			// share the timestamp and sessionId.
			if (realTimeMode) {
				pkt = new MessagePacket(0, myId, "add", content,
						timestamp, sessionId, friendId);
				sendMessage(pkt);
			}

			MessagePacket pkt2 = new MessagePacket(0, myId, "errorcheck", content,
					timestamp, sessionId, friendId);
			sendMessage(pkt2);
			// Both packets go to one sendMessages call, so they are delivered in order within a
			// single executor run.
			if (pkt == null) {
				sendMessages(pkt2);
			} else {
				sendMessages(pkt, pkt2);
			}
			// The watcher is detached while the box is cleared, so clearing does not also send a
			// "delete" packet.
			messageInput.removeTextChangedListener(textWatcher);
			messageInput.setText("");
			messageInput.addTextChangedListener(textWatcher);
			sessionId = new Random().nextInt();
			// Real-time mode applies to one message; sending turns it off and resets its icon.
			if (realTimeMode) {
				ImageView v = (ImageView) findViewById(R.id.pause_rt);
				realTimeMode = !realTimeMode;
				v.setImageResource(R.drawable.pause_rt_disable);
			}

			typingTime += Calendar.getInstance().getTimeInMillis() - typingStart;
			if (!friendId.equals(AppConstants.BOT_EMAIL)) {
				OwnProfile profile = OwnProfile.load(prefs);
				// Adds typed characters and typing seconds to the profile, rounding the
				// milliseconds half up: 12,600 ms adds 13 seconds, while 12,400 and 12,500 add 12.
				int typingChar = profile.getTypingChar() + content.length();

                int timeSec = profile.getTypingTime()+typingTime/1000;
                if (typingTime%1000>500)
                    timeSec++;

				profile.setTypingChar(typingChar);
				profile.setTypingTime(timeSec);
				profile.setEdited(String.valueOf(Calendar.getInstance().getTimeInMillis()));
				profile.setStatsModified(true);
				profile.save(prefs);
			} else if (onboarding && chatConnection.getOnboardingStep() == 2) {
				int length = content.length();
				// For example, 50 characters typed in 30,000 ms gives 50 / 0.5 = 100. The result
				// is truncated to an int for the "XX" placeholder.
				double speed = length / (typingTime / 1000.0 / 60.0); // characters per minute
				int wpm = (int) speed;
				// More than 10 characters shows the speed dialog, whose button moves on to
				// InitialPageActivity; shorter input shows a plain notice.
				if (length > 10) {
					final InfoDialog dialog = new InfoDialog(context, R.layout.dialog_custom_oneoption);
					dialog.setCancelable(false);
					dialog.setCanceledOnTouchOutside(false);
					dialog.hideTitle();
					dialog.setDescription(getString(R.string.ob_bot_speed_2).replace("XX",
							String.valueOf(wpm)));
					dialog.setDescriptionColor(R.color.dark_gray);
					dialog.setImage(R.drawable.intro_bot_feature1);
					Button btn = (Button) dialog.findViewById(R.id.button);
					btn.setText(R.string.ok);
					btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							Intent i = new Intent(context, InitialPageActivity.class);
							startActivity(i);
						}
					});
					dialog.show();
				} else {
					final InfoDialog dialog = new InfoDialog(context, R.layout.dialog_custom_oneoption);
					dialog.setCancelable(false);
					dialog.setCanceledOnTouchOutside(false);
					dialog.hideTitle();
					dialog.setDescription(getString(R.string.ob_bot_speed_1));
					dialog.setDescriptionColor(R.color.dark_gray);
					dialog.setImage(R.drawable.intro_bot_feature1);
					Button btn = (Button) dialog.findViewById(R.id.button);
					btn.setText(R.string.ok);
					btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					dialog.show();
				}
			}
			// Cleared after every send that got this far, bot or not.
			typingTime = 0;
		}
	}

	/**
	 * Handles both popup menus and always reports the click as consumed.
	 */
	@Override
	public boolean onMenuItemClick(MenuItem item)
	{
		int id = item.getItemId();
		if (id == R.id.action_share)
		{
			Tracker t = ((InitApplication) getApplication()).getTracker(
					InitApplication.TrackerName.APP_TRACKER);
			t.setScreenName("share via social media or others");
			t.send(new HitBuilders.AppViewBuilder().build());

			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.general_invite));
			Intent intent = Intent.createChooser(sendIntent,
					context.getString(R.string.settings_2));
			startActivity(intent);
		} else if (id == R.id.action_sendPhoto)
		{
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			startActivityForResult(intent, 2);
		} else if (id == R.id.action_takePhoto)
		{
			takePhoto();
		} else if (id == R.id.action_changeChatBg)
		{
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			startActivityForResult(intent, 1);
		} else if (id == R.id.action_startTutorial) {
			// The start item's title tells start from stop, because showPhoneMenu retitles it
			// while a tutorial runs. Stopping reads the message at conversation state minus one,
			// so that state must be at least 1.
			if (item.getTitle().equals(context.getResources().getString(R.string.action_startTutorial))) {
				chatConnection.startBot(true);
			} else if (item.getTitle().equals(context.getResources().getString(R.string.stop_tutorial))) {
				chatConnection.restartScheduler("tutorial", "", Integer.valueOf(
						friendConversation.getMessages().get(friendConversation.getState() - 1).getSenderId()));
			}
		} else if (id == R.id.action_contTutorial) {
			chatConnection.startBot(false);
		} else if (id == android.R.id.home) {
			NavUtils.navigateUpFromSameTask(this);
		} else if (id == R.id.action_addfriend) {
			addFriend();
		}
		return true;
	}

	/**
	 * Appends friendId to the stored comma-separated "friends", sorts the list and saves the
	 * profile with a new "edited" time, then reloads the header so the add button becomes the
	 * real-time toggle.
	 */
	void addFriend() {
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		ProfileSync.getInstance(this).fetchUserProfile(friendId);
		JSONObject profile = null;
		String friends = "";
		boolean found = false;
		try {
			profile = new JSONObject(prefs.getString("profile", ""));
			if (profile.has("friends")) {
				friends = (String) profile.get("friends");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Checks whether the id is already listed, ignoring case and surrounding spaces.
		String[] friendList = friends.split(",");
		for (int i=0; i < friendList.length; i++) {
			if (friendList[i].trim().equalsIgnoreCase(friendId)) {
				found = true;
				break;
			}
		}
		if (friends.equals("")) {
			friends = friendId;
		} else {
			friends += "," + friendId;
		}

		// Arrays.toString gives "[a, b]", and stripping brackets and spaces rejoins it, so
		// "bob,amy" plus "cat" becomes "amy,bob,cat". Any spaces inside an id are removed as well.
		String[] res = friends.split(",");
		Arrays.sort(res);
		try {
			profile.put("friends", Arrays.toString(res).replace("[", "").replace("]", "").replace(" ", ""));
			profile.put("edited", String.valueOf(Calendar.getInstance().getTimeInMillis()).trim());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("profile", profile.toString());
		editor.apply();
		Toast toast = Toast.makeText(context, R.string.added, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.TOP, 0, 200);
		toast.show();
		loadFriend();
	}


	@Override
	protected void onStart()
	{
		super.onStart();
	}

	/**
	 * Marks the user offline and uploads stats that onPause flagged, clearing the flag first.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		ProfileSync.getInstance(this).setOnline(false);
		OwnProfile ownProfile = OwnProfile.load(prefs);
		if (ownProfile.isStatsModified()) {
			ownProfile.setStatsModified(false);
			ownProfile.save(prefs);
			ProfileSync.getInstance(context).uploadStats();
		}
	}

	/**
	 * The camera writes to the fixed "newphoto.jpg" in the external "Beam" folder; request 4 picks
	 * it up in onActivityResult.
	 */
	public void takePhoto() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File path = new File(Environment.getExternalStorageDirectory() + "/Beam/");
		path.mkdirs();
		intent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(path, "newphoto.jpg")));
		startActivityForResult(intent, 4);
	}

	/**
	 * Sets prefs before anything reads it, wires the toolbar and input buttons, restores a saved
	 * background image, and draws the first sessionId. The list itself is attached to an adapter
	 * only after the service binds.
	 */
	void setupViews()
	{
		prefs = PreferenceManager.getDefaultSharedPreferences(context);

		Toolbar toolbar = (Toolbar) findViewById(R.id.tb_inchat);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		View v = toolbar.findViewById(R.id.ab_back);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// Shows the offline banner at start; networkReceiver and onServiceConnected update it
		// later.
		if (!isNetworkConnected())
		{
			TextView networkInfoView = (TextView) findViewById(R.id.network);
			networkInfoView.setVisibility(View.VISIBLE);
		}

		setupListView();

		//input box
		messageInput = (EditText) findViewById(R.id.text_input);
		messageInput.requestFocus();
		final ImageButton sendButton = (ImageButton) findViewById(R.id.send_button);
		sendButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sendTypedText();
			}
		});

		ImageButton actionButton = (ImageButton) findViewById(R.id.action_button);
		actionButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showPhoneMenu(v);
			}
		});

		final ImageButton emojiSwitch = (ImageButton) findViewById(R.id.emoji_switch);
		emojiSwitch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleEmojiPanel(emojiSwitch);
			}
		});

		scrollToBottomButton = (FloatingActionButton) findViewById(R.id.scroll_to_bot);
		scrollToBottomButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				scrollToBottomButton.setVisibility(View.GONE);
				scrollToPosition(messageAdapter.getCount() - 1);
			}
		});
		scrollToBottomButton.setVisibility(View.GONE);

		// get background bitmap
		mainLayout = (RelativeLayout) findViewById(R.id.main_parent);
		// A stored background is applied only if the file still exists.
		String bkgPath = prefs.getString("bkgPath", null);
		if (bkgPath != null) {
			File file = new File(bkgPath);
			if (file.exists())
				((ImageView) findViewById(R.id.imageView1)).setImageBitmap(BitmapFactory.decodeFile(
						file.getAbsolutePath()));
		}

		sessionId = new Random().nextInt();
		// Onboarding hides the action button and its divider.
		if (onboarding) {
			actionButton.setVisibility(View.GONE);
			findViewById(R.id.input_divider).setVisibility(View.GONE);
		}
	}

	/**
	 * Reads "FRD_ID" when present; otherwise friendId keeps its earlier value. It then sets the
	 * title, the badge, myId and the friend or add-friend control, and reloads the conversation
	 * and bot state.
	 */
	void loadFriend() {
		if (getIntent().hasExtra("FRD_ID")) {
			Bundle extras = getIntent().getExtras();
			friendId = extras.getString("FRD_ID").trim();
			chatSession = new CredentialStore(getApplicationContext(), friendId);
		} else {
			// Without an extra the credential store is built without a friend id.
			chatSession = new CredentialStore(getApplicationContext());
		}

		TextView titleView = (TextView) findViewById(R.id.ab_title);
		// Title: the label for onboarding and the bot, the stored display name, or the raw id.
		if (this.friendId != null) {
			if (onboarding || friendId.equals(AppConstants.BOT_EMAIL)) {
				titleView.setText(AppConstants.SID_LABEL);
			} else if (prefs.contains(friendId)) {
				UserRecord record = new UserRecord(friendId, prefs);
				titleView.setText(record.getDisplayName());
			} else {
				titleView.setText(friendId);
			}
		}
		// Computed after friendId may have changed, so the current chat is excluded from the
		// badge.
		updateUnreadBadge();
		boolean has_friend = false;
		// During onboarding myId is not read from the profile and neither header control is set
		// up.
		if (!onboarding) {
			try {
				JSONObject profile = new JSONObject(prefs.getString("profile", ""));
				UserProfile userProfile = new UserProfile(true, profile);
				myId = userProfile.getEmail();
				has_friend = userProfile.hasFriend(friendId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			final ImageView addFriendView = (ImageView) findViewById(R.id.add_friend);
			final ImageView pauseView = (ImageView) findViewById(R.id.pause_rt);
			if (has_friend) {
				addFriendView.setVisibility(View.GONE);
				pauseView.setVisibility(View.VISIBLE);
				pauseView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The mode flips only while the input is empty, so one message is never
						// split between modes.
						if (messageInput.getText().length() <= 0) {
							realTimeMode = !realTimeMode;
							if (realTimeMode) {
								pauseView.setImageResource(R.drawable.pause_rt_enable);
							} else {
								pauseView.setImageResource(R.drawable.pause_rt_disable);
							}
							updateSendButton();
							if (realTimeMode) {
								messageInput.setHint(R.string.ma_disable_rt);
							}
						}
					}
				});
			} else {
				pauseView.setVisibility(View.GONE);
				addFriendView.setVisibility(View.VISIBLE);
				addFriendView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						addFriend();
					}
				});
			}
        }
		// Must run after friendId is settled, since the conversation is found by that id.
		loadFriendConversation();
		chatBot = new BeamState();
	}

	/**
	 * Stacks from the bottom in normal transcript mode, so new rows appear at the end and the list
	 * follows when it was already at the bottom.
	 */
	void setupListView()
	{
		listView = (StickyListHeadersListView) findViewById(R.id.listView1);
		listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
		listView.setStackFromBottom(true);

		listView.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
										   final int position, long id) {
				// Only text (beamStatus 0) and link (10) rows get a menu; other rows consume the
				// long press and do nothing.
				if (messages.get(position).getBeamStatus() != 0 && messages.get(position).getBeamStatus() != 10)
					return true;
				String[] choicesSender = {getString(R.string.main_copy_text), getString(R.string.ma_retract)};
				String[] choicesPlay = {getString(R.string.main_copy_text)};
				String[] choicesNormal = {getString(R.string.main_copy_text), getString(R.string.ma_resend)};

				String[] choices;
				// Outgoing rows with sequence 1, the row the adapter marks as failed, offer copy
				// and resend; other outgoing rows offer copy and retract; incoming rows offer copy
				// only.
				if (messages.get(position).isOutgoing()) {
					if (messages.get(position).getSequence() == 1) {
						choices = choicesNormal;
					} else {
						choices = choicesSender;
					}
				} else {
					choices = choicesPlay;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(
						MainActivity.this.context, R.style.CustomPopupTheme);
				final String[] options = choices;
				builder.setItems(choices, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The sender id groups the rows of one message. Copy widens the range to
						// the contiguous rows sharing it: if rows 3 to 5 carry "17", a long press
						// on row 4 copies rows 3 to 5 joined with nothing between them.
						String extra = messages.get(position).getSenderId();
						int start = position, end = position;
						String theChoice = options[which];
						if (theChoice.equals(getString(R.string.main_copy_text))) {
							if (extra != null) {
								for (int i = position; i >= 0; i--) {
									if (messages.get(i).getSenderId() != null &&
											messages.get(i).getSenderId().equals(extra)) {
										start = i;
									} else {
										break;
									}
								}
								for (int i = position; i < messages.size(); i++) {
									if (messages.get(i).getSenderId() != null) {
										if (messages.get(i).getSenderId().equals(extra)) {
											end = i;
										} else {
											break;
										}
									} else { break; }
								}
							}
							// Text rows contribute their raw value and link rows the JSON "value";
							// a link row whose JSON does not parse is skipped.
							String toCopy = "";
							for (int i = start; i <= end; i++) {
								ChatMessage c = messages.get(i);
								if (c.getBeamStatus() == 0) {
									toCopy += messages.get(i).getMediaUrl();
								} else if (c.getBeamStatus() == 10) {
									try {
										JSONObject jsonObject = new JSONObject(c.getMediaUrl());
										toCopy += jsonObject.getString("value");
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}
							ClipboardManager clipboard = (ClipboardManager)
									getSystemService(Context.CLIPBOARD_SERVICE);
							ClipData clip = ClipData.newPlainText("simple text", toCopy);
							clipboard.setPrimaryClip(clip);
						} else if (theChoice.equals(getString(R.string.ma_retract)) ||
								theChoice.equals(getString(R.string.ma_resend))) {
							// When the connection is not active, switchFriend is called on the
							// session first and the connection is checked again before giving up.
							if (!connectionState.isActiveConnected())
								chatConnection.switchFriend(friendId);
							if (connectionState.isActiveConnected()) {
								if (theChoice.equals(getString(R.string.ma_retract))) {
									if (extra != null) {
										// A retract names the original message by its sender id
										// parsed as an int, sent as the packet's sequence.
										long timestamp = (Calendar.getInstance().getTimeInMillis() - timeOffset) / 1000;
										MessagePacket pkt = new MessagePacket(0, myId, "retract",
												getString(R.string.ma_retract_text), timestamp,
												Integer.valueOf(extra), friendId);
										sendMessage(pkt);
										sendMessages(pkt);
										retractCount++;
										messageAdapter.notifyDataSetChanged();
									}
								} else if (theChoice.equals(getString(R.string.ma_resend))) {
									resendMessage(position);
								}
							} else {
								Toast t = Toast.makeText(MainActivity.this.context,
										R.string.not_connected, Toast.LENGTH_LONG);
								t.setGravity(Gravity.TOP, 0, 200);
								t.show();
								// Refreshes the cached manager after the failure toast so the next
								// attempt sees the current one.
								connectionState = networkService.getManager();
							}
						}
					}
				});
				AlertDialog d = builder.create();
				d.setCanceledOnTouchOutside(true);
				d.show();
				return true;
			}
		});
	}

	/**
	 * Resends the text at a position, but only when the conversation isNotifications; otherwise
	 * the user is told to finish the current message. The row's sender id, or a random int when it
	 * has none, becomes the packet's sequence.
	 */
	void resendMessage(int position)
	{
		if (!friendConversation.isNotifications()) {
			Toast toast = Toast.makeText(context, R.string.finish_cur, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.TOP, 0, 200);
			toast.show();
		} else {
			if (!connectionState.isActiveConnected())
				chatConnection.switchFriend(friendId);
			if (connectionState.isActiveConnected()) {
				int seq;
				if (messages.get(position).getSenderId() == null) {
					seq = (new Random()).nextInt();
				} else {
					seq = Integer.valueOf(messages.get(position).getSenderId());
				}
				long timestamp = (Calendar.getInstance().getTimeInMillis() - timeOffset) / 1000;
				MessagePacket pkt = new MessagePacket(0, myId, "resend", messages.get(position).getMediaUrl(),
						timestamp, seq, friendId);
				sendMessage(pkt);
				// The row is marked with sequence 2 through a separately obtained default Realm
				// instance.
				io.realm.Realm realmInstance = io.realm.Realm.getDefaultInstance();
				realmInstance.beginTransaction();
				messages.get(position).setSequence(2);
				realmInstance.commitTransaction();
				// Only a row past the delivered mark can move the marks, so the recompute is
				// skipped otherwise.
				if (position > lastDeliveredIndex)
					updateLastMessageIndex();
				messageAdapter.notifyDataSetChanged();
				sessionId = new Random().nextInt();
			} else {
				Toast t = Toast.makeText(
						MainActivity.this.context,
						R.string.not_connected,
						Toast.LENGTH_LONG
				);
				t.setGravity(Gravity.TOP, 0, 200);
				t.show();
				connectionState = networkService.getManager();
			}
		}
	}

	/**
	 * Acknowledges the newest message when it is incoming, not already marked 5, and the
	 * connection is active. The read packet carries that message's time in seconds and its sender
	 * id as sequence, and `add` goes into setAcknowledged.
	 */
	void markRead(boolean add)
	{
		if (messages != null && messages.size() > 0) {
			ChatMessage message = messages.last();
			if (!message.isOutgoing() && message.getSequence() != 5 &&
					connectionState.isActiveConnected()) {
				// Sequence 5 is set even when the message has no date and no packet was sent, so
				// that message is never acknowledged later.
				if (message.getDate() != null) {
					long timestamp = message.getDate().getTime() / 1000;
					int seq = Integer.valueOf(message.getSenderId());
					MessagePacket pkt = new MessagePacket(0, myId, "read", "", timestamp,
							seq, friendId);
					pkt.setAcknowledged(add);
					sendMessage(pkt);
				}
				realm.beginTransaction();
				message.setSequence(5);
				realm.commitTransaction();
			}
		}
	}

	/**
	 * Recomputes both marks by walking back from the newest row. An incoming row sets both marks;
	 * an outgoing row with sequence 2 or 3 sets only the delivered mark; sequence 4 sets both.
	 * Outgoing rows with other sequences are passed over. In the bot chat both marks sit on the
	 * last row.
	 */
	void updateLastMessageIndex()
	{
		lastSentIndex = -1;
		lastDeliveredIndex = -1;
		boolean found = false;
		// A local list that shadows the messages field; it is read from friendConversation.
		io.realm.RealmList<ChatMessage> messages = friendConversation.getMessages();
		if (!friendId.equals(AppConstants.BOT_EMAIL))
		{
			for (int i = messages.size(); i > 0; i--) {
				ChatMessage chat = messages.get(i - 1);
				int seq = chat.getSequence();
				if (!chat.isOutgoing()) {
					lastSentIndex = lastDeliveredIndex = i - 1;
					break;
				} else if (seq == 2 || seq == 3) {
					lastDeliveredIndex = i - 1;
					break;
				} else if (seq == 4) {
					lastSentIndex = lastDeliveredIndex = i - 1;
					break;
				}
			}
			// When only the delivered mark was found, the sent mark moves back to the nearest
			// outgoing row with sequence 4, or to an incoming row whose text equals friendId. For
			// example, outgoing sequences 4, 2, 1 give delivered 1 and sent 0.
			if (lastDeliveredIndex >= 0 && lastSentIndex != lastDeliveredIndex)
			{
				for (int i = lastDeliveredIndex + 1; i > 0; i--)
				{
					ChatMessage c = messages.get(i - 1);
					if (!c.isOutgoing() && c.getText() != null && c.getText().equals(friendId)) {
						found = true;
					}
					if ((c.isOutgoing() && c.getSequence() == 4) || found)
					{
						lastSentIndex = i - 1;
						break;
					}
				}
			}
		} else {
			lastDeliveredIndex = messages.size() - 1;
			lastSentIndex = lastDeliveredIndex;
		}
	}

	/**
	 * Display types 6, 7, 8 and 11 are drawn mirrored: their bubbles, gravity and timestamp side
	 * are the reverse of ordinary rows.
	 */
	public boolean isBotType(int displayType) {
		return (displayType == 6) ||
				(displayType == 7) ||
				(displayType == 11) ||
				(displayType == 8);
	}

	/**
	 * Builds the drawer list from the profile's comma-separated "friends". A missing profile or
	 * missing key is printed and leaves the list unchanged.
	 */
	void loadFriendList(Bundle savedInstanceState)
	{
		try {
			JSONObject profile = new JSONObject(prefs.getString("profile", ""));
			String[] list = profile.getString("friends").split(",");
			friendList.clear();
			Collections.addAll(friendList, list);
			// Requires myId from loadFriend, which onCreate calls just before this.
			friendList.remove(myId);
			Collections.sort(friendList);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		setBehindContentView(R.layout.menu_frame);
		// A new drawer fragment gets the list and current friend only on first creation; after
		// recreation the fragment the system restored is reused.
		if (savedInstanceState == null) {
			android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager()
                    .beginTransaction();
			menuFragment = new FriendDrawerFragment();
			Bundle bundle = new Bundle();
			bundle.putStringArrayList("frdList", friendList);
			bundle.putString("curFriend", friendId);
			menuFragment.setArguments(bundle);
			transaction.replace(R.id.menu_frame, menuFragment);
			transaction.commit();
		} else {
			menuFragment = (ListFragment) getSupportFragmentManager()
					.findFragmentById(R.id.menu_frame);
		}

		// customize the SlidingMenu
		SlidingMenu sm = getSlidingMenu();
		sm.setBehindWidthRes(R.dimen.ma_drawer);
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		// The first setTouchModeAbove is overridden during onboarding so the drawer cannot be
		// swiped open.
		if (onboarding)
			sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
	}

	/**
	 * Changes the open chat in place. The old draft is sent first while friendId is still the old
	 * friend, the list is detached, the friend and presence are reloaded, the service is told of
	 * the new chat, and a fresh adapter is attached. Needs chatConnection to be set.
	 */
	public void switchFriend(String frdId)
	{
		sendTypedText();
		getIntent().putExtra("FRD_ID", frdId);
		listView.setAdapter(null);
		scrollCount = 0;
		loadFriend();
		updatePresence();
		bindChatService();
		// loadFriend already built an adapter for the new list; this second one is the one the
		// list shows.
		messageAdapter = new MessageAdapter(context, messages);
		listView.setAdapter(messageAdapter);
		SlidingMenu sm = getSlidingMenu();
		if (sm.isMenuShowing() || sm.isSecondaryMenuShowing()) {
			sm.showContent();
		}
		// The newest incoming message of the new chat is acknowledged with add set to true.
		markRead(true);
	}

	/**
	 * Delivers packets in order on the executor, then updates the matching conversation on the UI
	 * thread. At least one packet is required, because the first packet's client tag picks the
	 * chat.
	 */
	void sendMessages(final MessagePacket... messagePackets)
	{
		executor.execute(new Runnable() {
			@Override
			public void run() {
				boolean refreshChat = false;
				for (MessagePacket pkt:messagePackets)
				{
					// Runs off the UI thread; ordering across calls comes from the single-thread
					// executor.
					chatConnection.deliver(true, pkt, pkt.getClientTag());
					if (pkt.getType() == 1 || pkt.getType() == 3 ||
							pkt.getType() == 4 || pkt.getAction().equals("errorcheck") || pkt.getAction().equals("resend"))
					{
						refreshChat = true;
					}
				}
				// Every packet built here uses friendId as its tag, so the tag names the chat the
				// packets were meant for.
				final String clientTag = messagePackets[0].getClientTag();
				final boolean finalRefreshChat = refreshChat;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// friendId is compared when the UI task runs, so packets for a chat the
						// user has since left update that chat through a Realm lookup.
						if(clientTag.equals(friendId))
                        {
							updateConversation(friendConversation, finalRefreshChat);
						} else {
							Chat chat = realm.where(Chat.class)
									.equalTo("friendName", clientTag).findFirst();
							updateConversation(chat, finalRefreshChat);
						}
					}
				});
			}
		});
	}

	/**
	 * When the chat is open, refreshes the adapter, bot state, indices and send button, and
	 * scrolls to the row at messageType - 1. When refreshChat is set, the row at messageType - 1
	 * is counted in stats and given a delivery sequence.
	 */
	void updateConversation(final Chat chat, boolean refreshChat)
	{
		boolean match = false;
		if (chat.getTitle().equals(friendId))
		{
			messageAdapter.notifyDataSetChanged();
			chatBot = new BeamState(friendConversation.getLastMessage());
			lastMessageIndex = messages.size() - 1;
			lastReadIndex = friendConversation.getState();
			updateSendButton();
			// messageType is used as a 1-based row number, so 5 means list position 4.
			scrollToPosition(friendConversation.getMessageType()-1);
			match = true;
		}
        if (refreshChat)
        {
            io.realm.RealmList<ChatMessage> messages = chat.getMessages();
            int messageType = chat.getMessageType();
            // A text row at that position counts toward "beamin_msg" for bot display types and
            // "reg_msg" otherwise, and toward sentTextCount; bot-type rows also count in
            // sentImageCount.
            if (messageType <= messages.size() && messages.get(messageType-1)
                    .getBeamStatus() == 0)
            {
                boolean isBot = isBotType(messages
                    .get(messageType-1).getDisplayType());
                String key = isBot ? "beamin_msg" : "reg_msg";
                int count = 0;
                if (prefs.contains(key))
                {
                    count = prefs.getInt(key, 0);
                }
                SharedPreferences.Editor editor = prefs.edit();
                count++;
                editor.putInt(key, count);
                editor.apply();

				sentTextCount++;
				if (isBot) {
					sentImageCount++;
				}
            }

            // Only real friends outside onboarding get a delivery sequence: 2 over an active
            // connection, which also moves the delivered mark when the chat is open, or 1 when not
            // connected, which the adapter shows as a failure.
            if (!chat.getTitle().equals(AppConstants.BOT_EMAIL) && !onboarding &&
                    messageType <= messages.size())
            {
                realm.beginTransaction();
                if (connectionState.isActiveConnected())
                {
                    messages.get(messageType-1).setSequence(2);
                    if (match)
                    	lastDeliveredIndex = messageType-1;
                } else {
                    messages.get(messageType-1).setSequence(1);
                }
                realm.commitTransaction();
            }
        }
	}

	/* Chat manager bind */

	Messenger replyMessenger = new Messenger(new ChatHandler(this));

	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		// Finishes setup once the service is bound. The session and manager must be set before
		// bindChatService and markRead use them. The method then sends any pending photo, attaches
		// the adapter and list listeners, connects and announces presence once per resume, starts
		// onboarding or the first bot run, and inserts shared text.
		@Override
		public void onServiceConnected(ComponentName className,
									   IBinder service) {
			// Bind to LocalService
			networkService = (NetworkService.LocalBinder) service;
			textWatcher = new MessageTextWatcher();
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			chatConnection = networkService.getSession();
			connectionState = networkService.getManager();
			networkService.startSync();
			// Sends the friend id and the reply messenger, then tells the session which chat is
			// open.
			bindChatService();
			markRead(true);
			// Repeats the camera steps from onActivityResult for a photo that arrived before the
			// session existed.
			if (newPhotoPending) {
				newPhotoPending = false;
				File path = new File(Environment.getExternalStorageDirectory() + "/Beam/");
				path.mkdirs();
				String name = String.valueOf(Calendar.getInstance().getTimeInMillis()) + ".jpg";
				File file = new File(path, "newphoto.jpg");
				File dest = new File(path, name);
				if (file.renameTo(dest))
				{
					file.delete();
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(dest)));
					sendImage(dest.getAbsolutePath());
				}
			}
			listView.setAdapter(messageAdapter);
			listView.setDivider(null);
			// Hides the keyboard when a tap ends and the list is not scrolling. It returns false
			// so the list still handles the touch.
			listView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					InputMethodManager imm = (InputMethodManager)
							MainActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
					if (messageInput != null && !scrolling) {
						if(event.getActionMasked() == MotionEvent.ACTION_UP)
						imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
					}
					return false;
				}
			});

			// Shows the scroll-to-bottom button only while the last row is off screen. Near the
			// end it is hidden: with 50 rows, first visible 40 and 9 visible, 40 + 9 + 1 = 50
			// counts as the bottom.
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					if (view != null && view.getLastVisiblePosition() + 1 != view.getCount()
							&& view.getChildCount() != 0) {
						boolean top = (view.getChildAt(0).getTop() == 0) && (view.getFirstVisiblePosition() == 0);
						boolean bot = firstVisibleItem + visibleItemCount + 1 >= totalItemCount;
						if (!top && bot)
							scrollToBottomButton.setVisibility(View.GONE);
						else
							scrollToBottomButton.setVisibility(View.VISIBLE);
					}
				}

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// Any non-idle state counts as user scrolling, so scrollToPosition stops
					// auto-scrolling until the list is idle again.
					if (scrollState != SCROLL_STATE_IDLE) {
						userScrolling = true;
						scrolling = true;
					} else {
						scrolling = false;
						userScrolling = false;
					}
				}
			});

			// Posted so the jump to the last row happens after the new adapter's first layout.
			listView.post(new Runnable() {
				@Override
				public void run() {
					listView.setSelection(MainActivity.this.messageAdapter.getCount() - 1);
				}
			});


			// Removing before adding avoids a second registration when the service reconnects.
			messageInput.removeTextChangedListener(textWatcher);
			messageInput.addTextChangedListener(textWatcher);

			// On the first bind after a resume, a disconnected manager is told to connect, and an
			// active connection to a real friend gets an "in chat" presence packet.
			if (openedFromIntent)
			{
				if (!connectionState.isConnected())
					connectionState.connect(true);
				if (connectionState.isActiveConnected() && !friendId.equals(AppConstants.BOT_EMAIL)) {
					MessagePacket pkt = new MessagePacket(myId, true, friendId);
					sendMessage(pkt);
				}
				openedFromIntent = false;
			}
			// The "pref_sendChunk" setting is passed straight to setPaused.
			boolean sendChunk = prefs.getBoolean("pref_sendChunk", false);
			chatConnection.setPaused(sendChunk);
			if (onboarding) {
				// During onboarding the session starts only from step 0. Outside it, the bot chat
				// starts the bot once, and the "ftt" key records that it has run.
				if (chatConnection.getOnboardingStep() == 0) {
					chatConnection.startOnboarding();
				}
			} else {
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
				if (friendId.equals(AppConstants.BOT_EMAIL) && !preferences.contains("ftt")) {
					chatConnection.startBot(true);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putBoolean("ftt", false);
					editor.apply();
				}
			}

			// The watcher is already attached, so shared text goes through onTextChanged like
			// typed input. The extra is then removed so a later bind does not insert it again.
			if (getIntent().hasExtra("sharedText")) {
				messageInput.setText(getIntent().getStringExtra("sharedText"));
				getIntent().removeExtra("sharedText");
			}

			if (!connectionState.isConnected()) {
				TextView networkInfoView = (TextView) findViewById(R.id.network);
				networkInfoView.setText(R.string.ma_connecting);
				networkInfoView.setBackgroundColor(getResources().getColor(R.color.beam_blue));
				networkInfoView.setVisibility(View.VISIBLE);
			}
		}

		// Left empty; the static service handles keep their last values.
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
		}
	};

	/** Shows the connection state banner when the network changes. */
	private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		// A missing "network" extra counts as connected. The banner turns green with "done!" and
		// hides after 1,000 ms only when it was showing and the manager reports connected;
		// otherwise it shows the connecting state.
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				boolean connected = intent.getBooleanExtra("network", true);
				final TextView networkInfoView = (TextView) findViewById(R.id.network);
				if (connectionState == null && networkService != null) {
					connectionState = networkService.getManager();
				}
				// The manager is fetched lazily because a broadcast can arrive before
				// onServiceConnected has run.
				if (connected && connectionState != null && connectionState.isConnected()) {
					if (networkInfoView.getVisibility() != View.GONE) {
						networkInfoView.setText(getString(R.string.done) + "!");
						networkInfoView.setBackgroundColor(getResources().getColor(R.color.green_mild));
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								networkInfoView.setVisibility(View.GONE);
							}
						}, 1000L);
					}
				} else {
					networkInfoView.setVisibility(View.VISIBLE);
					networkInfoView.setText(R.string.ma_connecting);
					networkInfoView.setBackgroundColor(getResources().getColor(R.color.beam_blue));
				}
			}
		}
	};

	/**
	 * Center-crops the source to the target's aspect, scales it to cover the target, then applies
	 * an EXIF 90 or 270 rotation. Returns null for a null source.
	 */
	Bitmap rotateAndCrop(Bitmap srcBmp, int NEW_WIDTH, int NEW_HEIGHT, int orientation)
	{
		Bitmap dstBmp;
		if (srcBmp == null)
			return null;
		// For quarter turns the target is swapped first, so the result has the requested size once
		// rotated.
		if (orientation == ExifInterface.ORIENTATION_ROTATE_90
				|| orientation == ExifInterface.ORIENTATION_ROTATE_270) {
			int t = NEW_WIDTH;
			NEW_WIDTH = NEW_HEIGHT;
			NEW_HEIGHT = t;
		}
		int width = srcBmp.getWidth();
		int height = srcBmp.getHeight();

		float scaleX = NEW_WIDTH / (float)width;
		float scaleY = NEW_HEIGHT / (float)height;
		// The larger factor makes the image cover the target, and the excess is cut equally from
		// both sides. For example, 1000x800 into 500x450 gives scales 0.5 and 0.5625; the crop
		// keeps 888 of the 1000 pixels of width starting at x 55, which scales to about 500x450.
		float scale = Math.max(scaleX, scaleY);

		int startX = 0;
		int startY = 0;
		if (scaleX > scaleY)
		{
			startY = (int)((height - (NEW_HEIGHT / scale)) / 2.0f);
			height = (int)(NEW_HEIGHT / scale);
		} else {
			startX = (int)((width - (NEW_WIDTH / scale)) / 2.0f);
			width = (int)(NEW_WIDTH / scale);
		}


		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);

		dstBmp = Bitmap.createBitmap(srcBmp, startX, startY, width, height, matrix, true);
		if (orientation == ExifInterface.ORIENTATION_ROTATE_90
				|| orientation == ExifInterface.ORIENTATION_ROTATE_270) {
			Matrix rotMatrix = new Matrix();
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
				rotMatrix.postRotate(90);
			} else {
				rotMatrix.postRotate(270);
			}
			// The second bitmap is built from the already scaled one, so the rotation works on the
			// smaller image.
			dstBmp = Bitmap.createBitmap(dstBmp, 0, 0, dstBmp.getWidth(), dstBmp.getHeight(), rotMatrix, true);
		}
		return dstBmp;
	}

	/**
	 * Compares canonical paths, which resolve ".." and symbolic links. The trailing separator
	 * stops a sibling such as "beam2" from matching "beam". For example, "beam/../x.jpg" resolves
	 * outside the folder and is rejected, and an IOException also rejects.
	 */
	private static boolean isWithinDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * False when there is no active network or it is not connected.
	 */
	private boolean isNetworkConnected() {
		ConnectivityManager cm =
				(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null) {
			return false;
		}
		if (!ni.isConnected()) {
			return false;
		}
		return true;
	}

	/**
	 * Sends a local file or content URI as an image. Null or empty paths are ignored. The source
	 * is copied into external "beam", and the copy callback then sends placeholder packets, builds
	 * a thumbnail and starts ImageUploadTask.
	 */
	void sendImage(String path)
	{
		if (path == null || path.length() == 0)
		{
			return;
		}

		final long timestamp = Calendar.getInstance().getTimeInMillis();
		// The upload name is the part of myId before "@" with only letters and digits, plus the
		// millisecond timestamp; for example, "ab.c" at 1234 gives "abc1234.jpg".
		String username = myId.split("@")[0].replaceAll("[^A-Za-z0-9]", "");
		final String imgName = username + String.valueOf(timestamp) + ".jpg";

		String pathForCopier = path;
		// For a content URI the cache remembers where its copy lives. A miss records the planned
		// local path and upload name; a hit copies from the earlier local file instead of the URI.
		if (!path.startsWith("content://")) {
			pendingImageInfo = path + ":" + imgName;
		} else {
			String cachedItem = getCachedPath(path, "local");
			if (cachedItem == null) {
				String localImgName = String.valueOf(timestamp) + ".jpg";
				String localPath = Environment.getExternalStorageDirectory() +
						"/beam/" + localImgName;

				pendingImageInfo = localPath + ":" + imgName;
				cacheMessage(path, localPath, imgName);
			} else {
				pendingImageInfo = cachedItem + ":" + imgName;
				pathForCopier = cachedItem;
			}
		}
		// Lets the copy callback send the placeholder packets once for this image.
		pendingSend = true;

		final String dest_path = Environment.getExternalStorageDirectory() + "/beam/";

		// The local copy is named by the same timestamp as the upload name, without the user
		// prefix.
		ImageCopier imageCopier = new ImageCopier(pathForCopier, dest_path, false,
				String.valueOf(timestamp) + ".jpg", true);
		imageCopier.setListener(new ImageCopyListener() {
			@Override
			public void onCopied(final String destinationPath) {
				// The callback does its work on the UI thread, where the list and the packet
				// fields are used.
				MainActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						String[] results = null;
						// The first packet, sent at once, names the upload with imageReady false.
						// The stored copy carries "localPath:uploadName", which the adapter later
						// splits to find the full image and the thumbnail.
						if (pendingSend) {
							pendingSend = false;
							results = pendingImageInfo.split(":");
							long timestamp = (Calendar.getInstance().getTimeInMillis() - timeOffset) / 1000;
							MessagePacket pkt = new MessagePacket(1, myId, "",
									results[1], timestamp, sessionId, friendId);
							pkt.setImageReady(false);
							sendMessage(pkt);
							String new_info = destinationPath + ":" + results[1];
							pkt = new MessagePacket(1, myId, "", new_info, timestamp,
									sessionId, friendId);
							pkt.setImageReady(false);
							sendMessages(pkt);
						}
						String info = pendingImageInfo.split(":")[1];
						// Seven days after now, in seconds (604,800 s).
						final long expiryDate = (Calendar.getInstance().getTimeInMillis() / 1000)
								+ 604800L;

						// Reads only the bounds first, then decodes at half size; a 4000x3000
						// photo is requested at 2000x1500.
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inPreferredConfig = Bitmap.Config.ARGB_8888;
						options.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(destinationPath, options);
						int photoW = options.outWidth;
						int photoH;
						photoW = photoW / 2;
						photoH = options.outHeight / 2;
						final Bitmap bitmap = AppUtils
								.decodeSampledFile(destinationPath, photoW, photoH);

						if (bitmap != null) {
							Display display = MainActivity.this.getWindowManager().getDefaultDisplay();
							DisplayMetrics dm = getResources().getDisplayMetrics();
							display.getMetrics(dm);
							if (DisplayMetrics.DENSITY_HIGH == dm.densityDpi) {
								thumbMaxWidth = 340;
							} else if (DisplayMetrics.DENSITY_XHIGH == dm.densityDpi) {
								thumbMaxWidth = 500;
							} else if (DisplayMetrics.DENSITY_XXHIGH == dm.densityDpi) {
								thumbMaxWidth = 640;
							} else {
								thumbMaxWidth = 200;
							}

							boolean fileAvailable = false;

							// Checks whether a thumbnail for this copy already exists; a miss
							// records the copy with its upload name.
							String tmpImgName = getCachedPath(destinationPath, "thumb");
							if (tmpImgName == null) {
								cacheMessage(destinationPath, destinationPath, info);
							} else {
								String filePath = context.getExternalFilesDir(null) + "/beam/thumb/" +
										tmpImgName;
								File file = new File(filePath);
								if (file.exists())
								{
									fileAvailable = true;
								}
							}


							ExifInterface exif;
							int orientation = 0;
							try {
								exif = new ExifInterface(destinationPath);
								orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
										ExifInterface.ORIENTATION_NORMAL);
							} catch (IOException e) {
								e.printStackTrace();
							}
							Point point = new Point();
							display.getSize(point);
							int displayWidth = point.x;
							// The thumbnail is as wide as the screen less 12 dp and 450 px tall,
							// rotated to the EXIF orientation and stored as JPEG quality 60.
							displayWidth -= AppUtils.dpToPx(context, 12);
							Bitmap resized = rotateAndCrop(bitmap, displayWidth, 450, orientation);

							ByteArrayOutputStream stream = new ByteArrayOutputStream();
							resized.compress(Bitmap.CompressFormat.JPEG, 60, stream);

							byte[] byteArray = stream.toByteArray();
							// The thumbnail bytes are saved locally only when no thumbnail file
							// exists, but they always go to the upload as the thumbnail body.
							if (!fileAvailable) {
								chatSession.saveImage(true, info, byteArray);
							}
							// Arguments in order: local path, upload name, expiry in seconds, and
							// pendingCount as the tag.
							new ImageUploadTask(byteArray).execute(new String[]{destinationPath, info,
									String.valueOf(expiryDate), String.valueOf(pendingCount)});
						}
					}
				});
			}
		});

		imageCopier.setContext(context);
		imageCopier.start();
	}


	/* Adapters & views */

	private class MessageAdapter extends io.realm.RealmBaseAdapter<ChatMessage> implements se.emilsjolander.stickylistheaders.StickyListHeadersAdapter
	{
		LayoutInflater inflater;

		/**
		 * Wraps the conversation's message list; the activity calls notifyDataSetChanged after its
		 * own writes.
		 */
		public MessageAdapter(Context context, OrderedRealmCollection<ChatMessage> list)
		{
			super(context, list);
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Builds one row by reusing a holder when possible. It sets the text, timestamp, avatar,
		 * side and status mark, then shows one of four layouts by beamStatus: 1 image, 3 or 4
		 * sticker, 0 or 10 text or link, 5 typing indicator.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			MessageViewHolder holder;
			if (convertView == null)
			{
				holder = new MessageViewHolder();
				convertView = inflater.inflate(R.layout.message_bubble, parent, false);
				holder.wrapper = (RelativeLayout) convertView.findViewById(R.id.wrapper);
				holder.imageWrapper = (RelativeLayout) convertView.findViewById(R.id.imageWrapper);
				holder.bubbleLayout = (LinearLayout) convertView.findViewById(
						R.id.message_bubble_layout);
				holder.messageText = (TextView) convertView.findViewById(R.id.message_bubble);
				holder.imgTimeStamp = (TextView) convertView.findViewById(R.id.timeStamp_img);
				holder.leftTimeStamp = (TextView) convertView.findViewById(R.id.timeStamp_l);
				holder.rightTimeStamp = (TextView) convertView.findViewById(R.id.timeStamp_r);
				holder.textIndicator = (ImageView) convertView.findViewById(R.id.text_indicator);
				holder.linkLayout = (LinearLayout) convertView.findViewById(R.id.link_layout);
				holder.linkSite = (TextView) convertView.findViewById(R.id.link_site);
				holder.linkTitle = (TextView) convertView.findViewById(R.id.link_title);
				holder.linkContent = (TextView) convertView.findViewById(R.id.link_content);
				holder.linkImage = (ImageView) convertView.findViewById(R.id.link_image);
				holder.saveButton = (Button) convertView.findViewById(R.id.save);
				holder.statusImage = (ImageView) convertView.findViewById(R.id.msg_status);
				holder.dateText = (TextView) convertView.findViewById(R.id.date);
				holder.photoImage = (ImageView) convertView.findViewById(R.id.imagePhoto);
				holder.stickerView = (ImageView) convertView.findViewById(R.id.sticker_view);
				holder.saveAltButton = (Button) convertView.findViewById(R.id.save);
				holder.profileSmall = (ImageView) convertView.findViewById(R.id.profile_small);
				convertView.setTag(holder);
			} else {
				holder = (MessageViewHolder) convertView.getTag();
			}

			// The previous row decides whether this incoming row repeats the avatar.
			final ChatMessage message = getItem(position);
            ChatMessage previous = null;
            if (position>0)
                previous = getItem(position-1);

			holder.dateText.setVisibility(View.GONE);
			// Emoticon tokens become image spans when present; otherwise the raw value is shown.
			Spannable spanText = MainActivity.this.toSpannable(
					this.context, message.getMediaUrl());
			if (spanText == null)
			{
				holder.messageText.setText(message.getMediaUrl());
			} else {
				holder.messageText.setText(spanText);
			}

			// display is decremented in the test, so it compares against messageType - 1.
			int display = friendConversation.getMessageType();
			// The time is hidden on the row at lastReadIndex - 1 unless the conversation isSound,
			// and on the row at messageType - 1 unless it isNotifications. For example,
			// messageType 5 with notifications off hides the time on row 4.
			if (message.getDate() != null &&
					(friendConversation.isSound() || position != lastReadIndex - 1) &&
					(friendConversation.isNotifications() || position != --display)) {
				Date date = message.getDate();
				// Adds back the offset that was subtracted when packets were timestamped.
				date = new Date(date.getTime() + timeOffset);
				SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
				String strDate = sdf.format(date);
				holder.leftTimeStamp.setText(strDate);
				holder.rightTimeStamp.setText(strDate);
				holder.imgTimeStamp.setText(strDate);
			} else {
				holder.leftTimeStamp.setText("");
				holder.rightTimeStamp.setText("");
				holder.imgTimeStamp.setText("");
			}

            // The avatar path is for the open friend; the bot and onboarding use the bot artwork
            // instead.
            UserProfile profile = new UserProfile(false, friendId, prefs);
            final String avatarPath = AppUtils.getProfileImagePath(this.context, profile.getId(), "avatars");

            boolean messageOutgoing = message.isOutgoing();
            if (!message.isOutgoing())
            {
                holder.profileSmall.setVisibility(View.VISIBLE);
                holder.messageText.setTextColor(getResources().getColor((R.color.rd_dark_gray)));
                if (!onboarding && !friendId.equals(AppConstants.BOT_EMAIL)) {
                    if (avatarPath != null) {
                        final File file = new File(avatarPath);
                        Picasso.with(this.context).load(file).fit().centerCrop().into(holder
                                .profileSmall);
                    } else {
                        Picasso.with(this.context).load(R.drawable.incognito).fit().centerCrop().into(holder
                                .profileSmall);
                    }
                } else {
                    Picasso.with(this.context).load(R.drawable.bot_avatar).fit().centerCrop().into(holder
                        .profileSmall);
                }
                // An incoming text row after another incoming non-bot text row hides its avatar
                // but keeps its space, so runs of messages line up.
                if (previous != null && previous.getBeamStatus() != 1 && !previous.isOutgoing() &&
                        previous.getBeamStatus() != 1 &&
                        !isBotType(previous.getDisplayType()))
                    holder.profileSmall.setVisibility(View.INVISIBLE);
                // Bot display types sit on the opposite side from ordinary rows in both
                // directions.
                if (isBotType(message.getDisplayType()))
                    holder.wrapper.setGravity(Gravity.RIGHT);
                else {
                    holder.wrapper.setGravity(Gravity.LEFT);
                    holder.imageWrapper.setGravity(Gravity.LEFT);
                }
            } else
            {
                holder.profileSmall.setVisibility(View.INVISIBLE);
                holder.messageText.setTextColor(Color.WHITE);
                holder.imageWrapper.setGravity(Gravity.RIGHT);
                if (isBotType(message.getDisplayType()))
                    holder.wrapper.setGravity(Gravity.LEFT);
                else
                    holder.wrapper.setGravity(Gravity.RIGHT);
            }
            // Priority of the status mark: failure for sequence 1, then the friend's avatar on the
            // sent mark, then the delivered tick, else nothing.
            if (message.getSequence() == 1)
            {
                // Delivery failure
                holder.statusImage.setImageResource(R.drawable.delivery_failure);
            } else if (position == lastSentIndex)
            {
            	if (!onboarding && !friendId.equals(AppConstants.BOT_EMAIL)) {
					if (avatarPath != null) {
						final File file = new File(avatarPath);
						Picasso.with(this.context).
								load(file).
								fit().centerCrop()
								.into(holder.statusImage);
					} else {
						Picasso.with(this.context).load(R.drawable.incognito)
								.fit().centerCrop()
								.into(holder.statusImage);
					}
				} else {
            		Picasso.with(this.context).load(R.drawable.bot_avatar).fit().centerCrop().into(holder.
							statusImage);
				}
            } else if (position == lastDeliveredIndex)
            {
				holder.statusImage.setImageResource(R.drawable.delivery_success);
            } else {
                holder.statusImage.setImageBitmap(null);
            }

            // Chooses the bubble background. Bot types 6, 7, 8 and 11 swap the left and right art;
            // 5 and unknown types keep the recycled view's background.
            switch (message.getDisplayType())
            {
                case 0:
                    holder.bubbleLayout.setBackgroundResource(messageOutgoing
                            ? R.drawable.r_reg : R.drawable.l_reg);
                    break;
                case 1:
                    holder.bubbleLayout.setBackgroundResource(messageOutgoing
                            ? R.drawable.r_atop1 : R.drawable.l_atop1);
                    break;
                case 2:
                    holder.bubbleLayout.setBackgroundResource(messageOutgoing
                            ? R.drawable.r_atop2 : R.drawable.l_atop2);
                    break;
                case 3:
                    holder.bubbleLayout.setBackgroundResource(messageOutgoing
                            ? R.drawable.r_amid : R.drawable.l_amid);
                    break;
                case 4:
                    holder.bubbleLayout.setBackgroundResource(messageOutgoing
                            ? R.drawable.r_abot : R.drawable.l_abot);
                    break;
				case 6:
					holder.bubbleLayout.setBackgroundResource(messageOutgoing
							? R.drawable.l_bmid : R.drawable.r_bmid);
					break;
				case 7:
					holder.bubbleLayout.setBackgroundResource(messageOutgoing
							? R.drawable.l_bbot : R.drawable.r_bbot);
					break;
				case 8:
					holder.bubbleLayout.setBackgroundResource(messageOutgoing
							? R.drawable.l_bbot_nt : R.drawable.r_bbot_nt);
					break;
                case 9:
                    holder.bubbleLayout.setBackgroundResource(messageOutgoing
                            ? R.drawable.r_reg_nt : R.drawable.l_reg_nt);
                    break;
				case 10:
					holder.bubbleLayout.setBackgroundResource(messageOutgoing
							? R.drawable.z_r_2beamin_nowrap_main : R.drawable.z_l_2beamin_nowrap_main);
					break;
				case 11:
					holder.bubbleLayout.setBackgroundResource(messageOutgoing
							? R.drawable.z_l_2beamin_nowrap_tail : R.drawable.z_r_2beamin_nowrap_tail);
					break;
                case 12:
                    holder.bubbleLayout.setBackgroundResource(messageOutgoing
                            ? R.drawable.r_abot_nt : R.drawable.l_abot_nt);
                    break;
                default:
                    break;
            }
			// Image rows hide the text parts and show the photo frame, coloured by direction.
			if (message.getBeamStatus() == 1)
			{
				holder.wrapper.setVisibility(View.GONE);
				holder.bubbleLayout.setVisibility(View.GONE);
				holder.stickerView.setVisibility(View.GONE);
				holder.imageWrapper.setVisibility(View.VISIBLE);

				if (messageOutgoing) {
					holder.imageWrapper.setBackgroundResource(
							R.drawable.pic_r_reg_nt);
					holder.saveButton.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.pic_save_r, 0, 0, 0);
					holder.saveButton.setTextColor(Color.WHITE);
					holder.imgTimeStamp.setTextColor(Color.WHITE);
				} else {
					holder.imageWrapper.setBackgroundResource(
							R.drawable.pic_l_reg_nt);
					holder.saveButton.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.pic_save_l, 0, 0, 0);
					holder.saveButton.setTextColor(getResources().getColor(R.color.beam_blue));
					holder.imgTimeStamp.setTextColor(getResources().getColor(R.color.beam_blue));
				}

				holder.wrapper.setVisibility(View.GONE);
				// An outgoing value is "localPath:thumbName" and an incoming value is the
				// thumbnail name itself; both thumbnails live in the app's "beam/thumb" folder.
				String thumbPath = "";
				if (messageOutgoing)
				{
					String[] list = message.getMediaUrl().split(":");
					thumbPath = this.context.getExternalFilesDir(null) + "/beam/thumb/"
							+ list[1];
				} else {
					thumbPath = this.context.getExternalFilesDir(null) + "/beam/thumb/"
							+ message.getMediaUrl();
				}
				if (!message.isRead())
				{
					if (messageOutgoing)
					{
						holder.imgTimeStamp.setText(getResources().getString(
								R.string.main_img_sending));
					} else {
						holder.imgTimeStamp.setText(getResources().getString(
								R.string.main_img_rcving));
					}
				}

				boolean imageAvailable = true;
				File imgThumb = new File(thumbPath);
				// A missing outgoing thumbnail is looked up in the cache by the local path, and
				// the cached thumbnail name is used instead.
				if (!imgThumb.exists() && messageOutgoing)
				{
					String[] list = message.getMediaUrl().split(":");
					String cachedItem = getCachedPath(list[0], "thumb");
					imageAvailable = cachedItem != null;
					if (imageAvailable)
						thumbPath = this.context.getExternalFilesDir(null) + "/beam/thumb/"
							+ cachedItem;
				}

				if (imageAvailable && (new File(thumbPath).exists()))
				{
					final File imgFile = new File(thumbPath);
					Picasso.with(this.context).load(imgFile).centerCrop().fit().into(holder
							.photoImage);
				} else {
					// With no thumbnail the photo view only gets padding.
					holder.photoImage.setPadding(10, 10, 10, 0);
				}
				// Opens ViewImage: outgoing images use their local path, incoming ones the file
				// under external "beam" plus the sender.
				holder.photoImage.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

						Rect rectangle = new Rect();
						Window window = MainActivity.this.getWindow();
						window.getDecorView()
								.getWindowVisibleDisplayFrame(rectangle);
						int statusBarHeight = rectangle.top;
						String imageText = message.getMediaUrl();

						if (message.isOutgoing()) {
							String[] imageList = imageText.split(":");
							String imgPath = imageList[0];
							Intent intent = new Intent(MessageAdapter.this.context, ViewImage.class);
							intent.putExtra("isMine", message.isOutgoing());
							intent.putExtra("tmp", imageText);
							intent.putExtra("imgPath", imgPath);
							intent.putExtra("barSize", getResources().getDimensionPixelSize(
									R.dimen.ab_height_rd));
							intent.putExtra("statusBarHeight", statusBarHeight);
							MessageAdapter.this.context.startActivity(intent);
						} else {
							String imgPath = Environment.getExternalStorageDirectory() + "/beam/" + imageText;
							Intent intent = new Intent(MessageAdapter.this.context, ViewImage.class);
							intent.putExtra("imgPath", imgPath);
							intent.putExtra("tmp", imageText);
							intent.putExtra("imgPath", imgPath);
							intent.putExtra("barSize", getResources().getDimensionPixelSize(
									R.dimen.ab_height_rd));
							intent.putExtra("statusBarHeight", statusBarHeight);
							intent.putExtra("sender", friendId);
							MessageAdapter.this.context.startActivity(intent);
						}
					}
				});
				// Only incoming images can be saved. Both target paths must stay inside their
				// folders. An existing public copy just reports done, an album copy is moved into
				// external "beam" and scanned, and otherwise the image is downloaded.
				holder.saveButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!message.isOutgoing()) {
							String url = message.getMediaUrl();
							File file = new File(Environment
									.getExternalStorageDirectory() + "/beam/" + url);
							File album_file = new File(MessageAdapter.this.context.getExternalFilesDir(null) +
									"/beam/album/" + url);
							if (!isWithinDir(new File(Environment.getExternalStorageDirectory() + "/beam/"), file)
									|| !isWithinDir(new File(MessageAdapter.this.context.getExternalFilesDir(null) +
									"/beam/album/"), album_file)) {
								return;
							}
							if (file.exists()) {
								Toast toast = Toast.makeText(MessageAdapter.this.context, R.string.done,
										Toast.LENGTH_SHORT);
								toast.setGravity(Gravity.TOP, 0, 200);
								toast.show();
							} else {
								if (!album_file.exists()) {
									Toast toast = Toast.makeText(MessageAdapter.this.context, R.string.saving_image,
											Toast.LENGTH_SHORT);
									toast.setGravity(Gravity.TOP, 0, 200);
									toast.show();
									new ImageDownloadTask().execute(new String[]{url});
								} else if (album_file.renameTo(file)) {
									album_file.delete();
									MainActivity.this.sendBroadcast(new Intent(
											Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
											Uri.fromFile(file))
									);
									Toast toast = Toast.makeText(MessageAdapter.this.context, R.string.done,
											Toast.LENGTH_SHORT);
									toast.setGravity(Gravity.TOP, 0, 200);
									toast.show();
								}
							}
						}
					}
				});
			} else if (message.getBeamStatus() == 3 ||
					message.getBeamStatus() == 4)
			{
				holder.wrapper.setVisibility(View.VISIBLE);
				holder.bubbleLayout.setVisibility(View.GONE);
				holder.stickerView.setVisibility(View.VISIBLE);
				holder.imageWrapper.setVisibility(View.GONE);

				// Stickers and text put the time on the left for ordinary outgoing or bot-type
				// incoming rows, and on the right otherwise.
				if (messageOutgoing && !isBotType(message.getDisplayType())
						|| (!messageOutgoing && isBotType(message.getDisplayType()))) {
					holder.leftTimeStamp.setVisibility(View.VISIBLE);
					holder.rightTimeStamp.setVisibility(View.GONE);
				} else {
					holder.leftTimeStamp.setVisibility(View.GONE);
					holder.rightTimeStamp.setVisibility(View.VISIBLE);
				}

				// The stored value is a drawable name; an unknown name gives id 0 and leaves the
				// view's image unchanged.
				String value = message.getMediaUrl();
				int resId = getResources().getIdentifier(value, "drawable",
						getPackageName());
				if (resId != 0) {
					holder.stickerView.setImageResource(resId);
				}
			} else if (message.getBeamStatus() == 0 ||
					message.getBeamStatus() == 10) {
				holder.wrapper.setVisibility(View.VISIBLE);
				holder.bubbleLayout.setVisibility(View.VISIBLE);
				holder.stickerView.setVisibility(View.GONE);
				holder.imageWrapper.setVisibility(View.GONE);
				holder.messageText.setVisibility(View.VISIBLE);
				holder.textIndicator.setVisibility(View.GONE);
				if (isBotType(message.getDisplayType()))
					holder.messageText.setTextColor(Color.WHITE);
				TextView timeStamp;
				if ((messageOutgoing && !isBotType(message.getDisplayType())) ||
						(!messageOutgoing && isBotType(message.getDisplayType()))) {
					holder.leftTimeStamp.setVisibility(View.VISIBLE);
					holder.rightTimeStamp.setVisibility(View.GONE);
					timeStamp = holder.leftTimeStamp;
				} else {
					holder.leftTimeStamp.setVisibility(View.GONE);
					holder.rightTimeStamp.setVisibility(View.VISIBLE);
					timeStamp = holder.rightTimeStamp;
				}
				// Only rows that end a run (types 0, 9, 4, 12, 7, 11) show a time. Types 0 and 4
				// use the tail padding and the rest the no-tail padding.
				if (message.getDisplayType() == 0
						|| message.getDisplayType() == 9 ||
						message.getDisplayType() == 4 ||
						message.getDisplayType() == 12 ||
						message.getDisplayType() == 7 ||
						message.getDisplayType() == 11) {
					timeStamp.setVisibility(View.VISIBLE);
					if (message.getDisplayType() == 0 ||
							message.getDisplayType() == 4)
						timeStamp.setPadding(0, 0, 0,
								getResources().getDimensionPixelOffset(R.dimen.ma_time_bot_tail));
					else
						timeStamp.setPadding(0, 0, 0,
								getResources().getDimensionPixelOffset(R.dimen.ma_time_bot_no_tail));
				} else {
					timeStamp.setVisibility(View.GONE);
				}

				// Bot types and types 12, 4, 3 and 10 never show the small avatar.
				if (isBotType(message.getDisplayType()) ||
						message.getDisplayType() == 12 ||
						message.getDisplayType() == 4 ||
						message.getDisplayType() == 3 ||
						message.getDisplayType() == 10)
					holder.profileSmall.setVisibility(View.INVISIBLE);

				if (message.getBeamStatus() != 10)
					holder.linkLayout.setVisibility(View.GONE);
				else {
					// A link row's value is JSON: "value" is the text, with optional "image",
					// "site", "title" and "description". Its site colour depends on whether it is
					// a bot type. A parse failure leaves the fields as they were.
					holder.linkLayout.setVisibility(View.VISIBLE);
					JSONObject jsonObject = null;
					try {
						jsonObject = new JSONObject(message.getMediaUrl());
						holder.messageText.setText(jsonObject.getString("value"));
						if (!jsonObject.isNull("image") &&
								jsonObject.getString("image").trim().length() > 0) {
							Picasso.with(this.context).
									load(jsonObject.getString("image")).
									resize(AppUtils.dpToPx(this.context, 40),
											AppUtils.dpToPx(this.context, 40)).centerCrop()
									.into(holder.linkImage);
						}
						if (jsonObject.has("site"))
							holder.linkSite.setText(jsonObject.getString("site"));
						if (jsonObject.has("title"))
							holder.linkTitle.setText(jsonObject.getString("title"));
						if (jsonObject.has("description"))
							holder.linkContent.setText(jsonObject.getString("description"));
						if (isBotType(message.getDisplayType()))
							holder.linkSite.setTextColor(
								getResources().getColor(R.color.green_mild));
						else {
							holder.linkSite.setTextColor(
								getResources().getColor(R.color.beam_red));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
            } else if (message.getBeamStatus() == 5)
            {
				holder.wrapper.setVisibility(View.VISIBLE);
				holder.bubbleLayout.setVisibility(View.VISIBLE);
				holder.stickerView.setVisibility(View.GONE);
				holder.imageWrapper.setVisibility(View.GONE);
				holder.messageText.setVisibility(View.GONE);
				holder.textIndicator.setVisibility(View.VISIBLE);
				// The indicator's background must be an AnimationDrawable; it is started each time
				// the row is bound.
				AnimationDrawable animationDrawable = (AnimationDrawable) (
						holder.textIndicator).getBackground();
				animationDrawable.start();
            }
            return convertView;
        }

		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent) {
			HeaderHolder holder;
			if (convertView == null) {
				holder = new HeaderHolder();
				convertView = inflater.inflate(R.layout.listview_header, parent, false);
				holder.date = (TextView) convertView.findViewById(R.id.date);
				convertView.setTag(holder);
			} else {
				holder = (HeaderHolder) convertView.getTag();
			}
			return convertView;
		}

		/**
		 * Every row shares header id 0, so the list has one sticky header group.
		 */
		@Override
		public long getHeaderId(int position) {
			return 0;
		}
	}

	class HeaderHolder {
		TextView date;
	}

	/**
	 * One holder per row view, filled once when the view is inflated. saveAltButton is looked up
	 * with the same id as saveButton.
	 */
	static class MessageViewHolder {
		RelativeLayout wrapper;
		RelativeLayout imageWrapper;
		LinearLayout bubbleLayout;
		TextView messageText;
		TextView imgTimeStamp;
		TextView leftTimeStamp;
		TextView rightTimeStamp;
		ImageView textIndicator;
		LinearLayout linkLayout;
		TextView linkSite;
		TextView linkTitle;
		TextView linkContent;
		ImageView linkImage;
		Button saveButton;
		ImageView statusImage;
		TextView dateText;
		ImageView photoImage;
		ImageView stickerView;
		Button saveAltButton;
		ImageView profileSmall;
	}

	/**
	 * Turns each edit of the input box into packets. It also makes deleting part of an emoticon
	 * remove the whole token.
	 */
	@SuppressLint("NewApi")
	private class MessageTextWatcher implements TextWatcher {
		/**
		 * Emoticon spans that the pending edit touches, collected in beforeTextChanged and removed
		 * in afterTextChanged.
		 */
		private final ArrayList<ImageSpan> imageSpans = new ArrayList<ImageSpan>();

		/**
		 * Removes each collected span and deletes whatever text it still covers, so backspacing
		 * the "]" of "[A07]" also removes "[A07". That deletion passes through the watcher again.
		 */
		@Override
		public void afterTextChanged(Editable arg0)
		{
			final Editable messageInputText = messageInput.getEditableText();
			for (final ImageSpan imageSpan : this.imageSpans) {
				final int start = messageInputText.getSpanStart(imageSpan);
				final int end = messageInputText.getSpanEnd(imageSpan);
				messageInputText.removeSpan(imageSpan);

				if (start != end) {
					messageInputText.delete(start, end);
				}
			}
			this.imageSpans.clear();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
			// Snapshot used by onTextChanged to classify the edit.
			previousText = s.toString();
			if (count > 0) {
				final int end = start + count;
				final Editable messageInputText = messageInput.getEditableText();
				final ImageSpan[] spans = messageInputText.getSpans(start, end, ImageSpan.class);

				for (final ImageSpan span : spans) {
					final int spanStart = messageInputText.getSpanStart(span);
					final int spanEnd = messageInputText.getSpanEnd(span);

					// Keeps only spans that overlap the replaced range [start, start + count).
					if (spanStart < end && spanEnd > start) {
						this.imageSpans.add(span);
					}
				}
			}
		}

		/**
		 * Compares the text before and after the edit. An emptied box sends "delete" and starts a
		 * new session; text added at the end sends the new suffix as "add"; text removed from the
		 * end sends a "backspace" count; any other edit sends both. Real-time mode sends only the
		 * delete and the first keystroke.
		 */
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			String action = "";
			String input = "";
			currentText = s.toString();
			if (!previousText.equals(currentText)) {
				// The first character of a new message starts the typing clock.
				if (previousText.length() == 0) {
					typingStart = Calendar.getInstance().getTimeInMillis();
				}

				long timestamp = (Calendar.getInstance().getTimeInMillis() - timeOffset) / 1000;
				if (currentText.length() == 0)
				{
					action = "delete";
					input = "";
					MessagePacket pkt;
					if (!realTimeMode) {
						pkt = new MessagePacket(0, myId, action, input, timestamp, sessionId, friendId);
						sendMessage(pkt);
						sendMessages(pkt);
					} else {
						// In real-time mode the delete is type 5 and its sequence is reset to the
						// old length.
						pkt = new MessagePacket(5, myId, action, input, timestamp, sessionId, friendId);
						pkt.resetSeq(previousText.length());
						sendMessage(pkt);
						sendMessages(pkt);
					}
					sessionId = new Random().nextInt();
				} else if ((currentText.length() > previousText.length()) &&
						currentText.startsWith(previousText))
				{
					if (!realTimeMode) {
						action = "add";
						input = currentText.subSequence(previousText.length(),
								currentText.length()).toString();

						MessagePacket pkt = new MessagePacket(0, myId, action, input, timestamp, sessionId, friendId);
						// Each packet's sequence is reset to the length before the edit, the
						// offset where the change applies.
						pkt.resetSeq(previousText.length());
						sendMessage(pkt);
						sendMessages(pkt);
						if (!typingSent) {
							chatConnection.sendNotification(sessionId);
							typingSent = true;
						}
						// A single trailing space sends "wordcheck" with the word's start and the
						// word: "hi there " sends "3:there ". A double space does not.
						if (input.endsWith(" ") && !input.endsWith("  ")) {
							String total = messageInput.getText().toString();
							int index = total.substring(0, total.length() - 1).lastIndexOf(' ');
							action = String.valueOf(index + 1) + ":" + total.substring(index + 1);
							MessagePacket pkt2 = new MessagePacket(0, myId, "wordcheck", action, timestamp, sessionId, friendId);
							sendMessage(pkt2);
						}
					} else {
						// Real-time mode only marks the start of typing with an empty type-5
						// "add".
						if (previousText.length() == 0) {
							MessagePacket pkt = new MessagePacket(5, myId, "add", "",
									timestamp, sessionId, friendId);
							pkt.resetSeq(previousText.length());
							sendMessage(pkt);
							sendMessages(pkt);
						}
					}
				} else if (previousText.length() > currentText.length() &&
						(previousText.startsWith(currentText)))
				{
					if (!realTimeMode) {
						action = "backspace";
						// The count of characters removed from the end: "hello" to "hel" sends
						// "2".
						input = String.valueOf(previousText.length() - currentText.length());
						MessagePacket pkt = new MessagePacket(0, myId, action, input, timestamp, sessionId, friendId);
						pkt.resetSeq(previousText.length());
						sendMessage(pkt);
						sendMessages(pkt);
					}
				} else {
					if (!realTimeMode) {
						// A mid-text change is sent as removing everything after start and adding
						// the new tail. For example, "hello" to "help" with start 3 sends
						// backspace "2" and add "p".
						String value1 = String.valueOf(previousText.length() - start);
						String value2 = currentText.substring(start, currentText.length());
						MessagePacket pkt1 = new MessagePacket(0, myId, "backspace", value1,
								timestamp, sessionId, friendId);
						pkt1.resetSeq(previousText.length());
						sendMessage(pkt1);
						MessagePacket pkt2 = new MessagePacket(0, myId, "add", value2,
								timestamp, sessionId, friendId);
						pkt2.resetSeq(previousText.length());
						sendMessage(pkt2);
						sendMessages(pkt1, pkt2);
					}
				}
			}
		}
	}

	/* Image download */

	class ImageDownloadTask extends AsyncTask
	{
		/**
		 * Downloads an incoming image by name and shows a toast for the result.
		 */
		@Override
		protected Object doInBackground(Object[] params) {
			return downloadImage((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			showDownloaded((String) result);
		}

		/**
		 * GETs the file with the stored auth token in "X-Auth-Token" and writes it to external
		 * "beam" in 1,024-byte chunks. It returns the absolute path, or null on any failure.
		 */
		protected String downloadImage(String... urls)
		{
			String authKey = new ApiClient(context).getAuthToken();
			String imageURL = "https://storage101.ord1.clouddrive.com/v1/MossoCloudFS_ACCOUNT_ID/beamfile/" + urls[0];
			int BUFFER_SIZE = 1024;
			String path = null;
			try
			{
				URL url;
				url = new URL(imageURL);
				HttpsURLConnection c = (HttpsURLConnection) url.openConnection();
				c.setRequestMethod("GET");
				c.setRequestProperty(
						"X-Auth-Token",
						authKey
				);
				c.setDoInput(true);
				c.connect();
				InputStream stream = c.getInputStream();
				File beamDir = new File(Environment.getExternalStorageDirectory() + "/beam/");
				beamDir.mkdir();
				File file = new File(Environment
						.getExternalStorageDirectory() + "/beam/" + urls[0]);
				// Names that resolve outside "beam", such as ones containing "..", are refused
				// before any file is opened.
				if (!isWithinDir(beamDir, file)) {
					throw new IOException("Invalid image name: " + urls[0]);
				}

				FileOutputStream outStream = new FileOutputStream(file);
				byte[] data = new byte[BUFFER_SIZE];
				int count = 0;
				while ((count = stream.read(data)) != -1)
				{
					outStream.write(data, 0, count);
				}
				outStream.flush();
				outStream.close();
				MediaScannerConnection.scanFile(MainActivity.this.getApplicationContext(), new String[]{
						file.getPath()}, new String[]{"image/jpeg"}, null);

				// The path is returned only after the file is fully written and queued for media
				// scanning.
				path = file.getAbsolutePath();
			} catch (Exception e) {
				e.printStackTrace();
				path = null;
			}
			return path;
		}

		protected void showDownloaded(String path)
		{
			Toast toast = Toast.makeText(MainActivity.this.context, path == null ? R.string.vi_error_image : R.string.done,
					Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.TOP, 0, 200);
			toast.show();
		}
	}


	/* Background tasks */

	class ImageUploadTask extends AsyncTask
	{
		/**
		 * fTag is parsed from the fourth argument; thumbBytes is the JPEG thumbnail built by
		 * sendImage.
		 */
		int fTag;
		byte[] thumbBytes;

		@Override
		protected Object doInBackground(Object[] params) {
			return uploadImage((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onUploadComplete((Void) result);
		}

		public ImageUploadTask(byte[] byteArray)
		{
			this.thumbBytes = byteArray;
		}

		/**
		 * Resizes the local image, PUTs the full image and then the thumbnail, and only after both
		 * succeed sends the packet that marks the image ready. Any failure returns early and no
		 * ready packet is sent.
		 */
		protected Void uploadImage(String... urls)
		{
			String authKey = new ApiClient(context).getAuthToken();

			String path = urls[0];
			String name = urls[1];
			String expiresTime = urls[2];
			this.fTag = Integer.valueOf(urls[3]);

			String imageUrl = "https://storage101.ord1.clouddrive.com/v1/MossoCloudFS_ACCOUNT_ID/beamfile/" + name;
			String serverImgUrl = "https://storage101.ord1.clouddrive.com/v1/MossoCloudFS_ACCOUNT_ID/beamthumb/" + name;

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			int photoW = options.outWidth;
			int photoH = options.outHeight;
			// Landscape photos are bounded by 1280x800, and portrait or square ones by 800x1280.
			int maxW = (photoW > photoH) ? maxLandscape : maxPortrait;
			int maxH = (photoW > photoH) ? maxPortrait : maxLandscape;
			float scaleW = (maxW / (float) photoW);
			float scaleH = (maxH / (float) photoH);

			// Images already inside both bounds keep their size; otherwise the smaller factor is
			// used on both sides. For example, 4000x3000 gives 0.32 and about 0.267, so about
			// 1066x800; 1000x900 gives about 889x800.
			if (maxW > photoW && maxH > photoH)
			{
				scaleW = 1.0f;
				scaleH = 1.0f;
			}

			photoW = (int) (photoW * ((scaleW < scaleH) ? scaleW : scaleH));
			photoH = (int) (photoH * ((scaleW < scaleH) ? scaleW : scaleH));

			final byte[] bytes;
			Bitmap resized = null;
			resized = AppUtils
					.decodeSampledFile(path, photoW, photoH);

			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			resized
					.compress(Bitmap.CompressFormat.JPEG, 90, stream);
			bytes = stream.toByteArray();
			// Only the encoded bytes are kept after compression.
			resized.recycle();

			// The full image is PUT to beamfile first, then the thumbnail to beamthumb.
			for (int i = 0; i < 2 ; i++)
			{
				try
				{
					URL url = null;
					if (i == 0)
					{
						url = new URL(imageUrl);
					} else {
						url = new URL(serverImgUrl);
					}
					HttpsURLConnection c = (HttpsURLConnection) url.openConnection();
					c.setRequestMethod("PUT");
					c.setRequestProperty("X-Auth-Token", authKey);
					c.setRequestProperty("Content-Type", "image/jpeg");
					c.setDoInput(true);
					c.setDoOutput(true);
					c.setRequestProperty("Connection", "Keep-Alive");
					c.setRequestProperty("Cache-Control", "no-cache");
					c.connect();
					DataOutputStream outputStream = new DataOutputStream(
							c.getOutputStream());
					// Pass 0 uploads the resized image and pass 1 the thumbnail from sendImage,
					// both to the same name in different containers.
					outputStream.write(i == 0 ? bytes : this.thumbBytes);
					outputStream.flush();
					outputStream.close();

					InputStream input = new BufferedInputStream(
							c.getInputStream());
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(input));
					StringBuilder responseStrBuilder = new StringBuilder();

					String inputStr;

					while ((inputStr = reader.readLine()) != null)
						responseStrBuilder.append(inputStr).append("\n");

					reader.close();

					String response = responseStrBuilder.toString();
					input.close();
					c.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
					// A failed request ends the method here, so a failed first pass skips the
					// thumbnail upload as well.
					return null;
				}
			}

			// Runs on the background thread, and uses whichever friendId and sessionId are current
			// when the upload ends.
			long timestamp = (Calendar.getInstance().getTimeInMillis() - timeOffset) / 1000;

			MessagePacket pkt = new MessagePacket(1, myId, "", name, timestamp,
					sessionId, friendId);
			// The ready packet repeats the upload name with imageReady true, which follows the two
			// earlier not-ready packets from sendImage.
			pkt.setImageReady(true);
			sendMessage(pkt);
			sendMessages(pkt);
			uploadedCount++;
			return null;
		}

		protected void onUploadComplete(Void voids)
		{
		}
	}

	/** Opens the disk cache that maps image names to local paths. */
	private class ImageCacheTask extends AsyncTask
	{
		/**
		 * Opens the disk cache in the background so getCachedPath callers wait rather than reading
		 * it before it exists.
		 */
		@Override
		protected Object doInBackground(Object[] params) {
			return openCache((File[]) params);
		}

		protected Void openCache(File... params)
		{
			synchronized (cacheLock) {
				File dir = params[0];
				try {
					// Cache version 1, three values per entry, and at most 10 MiB (10,485,760
					// bytes).
					diskCache = DiskLruCache.open(dir, 1, 3, 1024 * 1024 * 10);
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Cleared and announced inside the lock whether or not open succeeded, so no
				// waiter stays blocked.
				waitingCache = false;
				cacheLock.notifyAll();
			}
			return null;
		}
	}
}
