/*
 * Keeps two groups of manager subscriptions, each stored as subscription id to manager, so
 * removeAll can hand every id back to the manager that issued it and then clear the map. The
 * global group stores the chat, journal and challenge counts in fields and rebuilds the launcher
 * badge broadcast from their sum on each change; addAdditionalNotificationCount supplies the
 * fourth term. The main menu group passes the same counters and the own contact straight to the
 * caller's callbacks. Both groups wrap their callbacks with listener(), which drops REMOVED events
 * and forwards the last object of each list.
 */
package com.evvenex.apps.android.procallmobileng;

import android.content.Intent;

import com.evvenex.apps.android.procallmobileng.component.MainActivity;
import com.evvenex.asnconnector.event.Action;
import com.evvenex.asnconnector.event.Callback;
import com.evvenex.asnconnector.event.EventListener;
import com.evvenex.asnconnector.manager.AbstractManager;
import com.evvenex.asnconnector.manager.ChatManager;
import com.evvenex.asnconnector.manager.ContactManager;
import com.evvenex.asnconnector.manager.JournalManager;
import com.evvenex.asnconnector.manager.objectwrapper.ContactWrapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nonnull;

/**
 * Subscriptions to the managers' counters: the global one keeps the launcher badge (unread chats,
 * unread journal entries, open challenges and the count of further notifications), the main
 * menu's feeds the tab badges and the own presence.
 */
public class AppSubscription
{
	@Nonnull
	private final ProcallApp app;
	@Nonnull
	private final Map<UUID, AbstractManager> globalSubscriptions = new HashMap<>();
	@Nonnull
	private final Map<UUID, AbstractManager> mainMenuSubscriptions = new HashMap<>();
	/**
	 * Holds the last count seen from each source; each starts at zero, so a source adds nothing to
	 * the badge until its first event arrives.
	 */
	private int unreadChats;
	private int unreadJournal;
	private int challenges;
	private int additionalNotifications;

	public AppSubscription(@Nonnull ProcallApp app)
	{
		this.app = app;
	}

	public void subscribeGlobal()
	{
		final ChatManager chatManager = app.getChatManager();
		final JournalManager journalManager = app.getJournalManager();
		final ContactManager contactManager = app.getContactManager();
		// Each update stores its own count and resends the badge with all four terms, not just the
		// one that changed.
		globalSubscriptions.put(chatManager.addUnreadConversationCountSubscriber(listener(ChatManager.UnreadConversationCount.class, count -> {
			unreadChats = count.getCount();
			updateBadge();
		})), chatManager);
		globalSubscriptions.put(journalManager.addUnreadJournalSubscriber(listener(JournalManager.UnreadJournalCount.class, count -> {
			unreadJournal = count.getCount();
			updateBadge();
		})), journalManager);
		globalSubscriptions.put(contactManager.addChallengeCountSubscriber(listener(ContactManager.ChallengeCount.class, count -> {
			challenges = count.getCount();
			updateBadge();
		})), contactManager);
	}

	public void unsubscribeGlobal()
	{
		removeAll(globalSubscriptions);
	}

	/** Sets (not adds) the count of the notifications the counters above do not cover. */
	public void addAdditionalNotificationCount(int count)
	{
		additionalNotifications = count;
		updateBadge();
	}

	/** The callbacks may come on any thread. */
	public void subscribeForMainMenu(@Nonnull Callback<ContactWrapper> ownContact, @Nonnull Callback<ChatManager.UnreadConversationCount> unreadConversations, @Nonnull Callback<JournalManager.UnreadJournalCount> unreadJournal, @Nonnull Callback<ContactManager.ChallengeCount> challengeCount)
	{
		final ChatManager chatManager = app.getChatManager();
		final JournalManager journalManager = app.getJournalManager();
		final ContactManager contactManager = app.getContactManager();
		// The contact manager appears here under two ids, one per subscription, so both are
		// removed later.
		mainMenuSubscriptions.put(contactManager.addOwnContactSubscriber(listener(ContactWrapper.class, ownContact)), contactManager);
		mainMenuSubscriptions.put(chatManager.addUnreadConversationCountSubscriber(listener(ChatManager.UnreadConversationCount.class, unreadConversations)), chatManager);
		mainMenuSubscriptions.put(journalManager.addUnreadJournalSubscriber(listener(JournalManager.UnreadJournalCount.class, unreadJournal)), journalManager);
		mainMenuSubscriptions.put(contactManager.addChallengeCountSubscriber(listener(ContactManager.ChallengeCount.class, challengeCount)), contactManager);
	}

	public void unsubscribeForMainMenu()
	{
		removeAll(mainMenuSubscriptions);
	}

	/** The launchers that show a number at the app icon take it from this broadcast. */
	private synchronized void updateBadge()
	{
		// Synchronized so that counter callbacks arriving on different threads build and send
		// their broadcasts one at a time.
		final Intent badge = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		// Example: 2 unread chats, 1 journal entry, 0 challenges and 3 further notifications give
		// badge_count 6.
		badge.putExtra("badge_count", unreadChats + unreadJournal + challenges + additionalNotifications);
		badge.putExtra("badge_count_package_name", app.getPackageName());
		badge.putExtra("badge_count_class_name", MainActivity.class.getName());
		app.sendBroadcast(badge);
	}

	private void removeAll(@Nonnull Map<UUID, AbstractManager> subscriptions)
	{
		for (Map.Entry<UUID, AbstractManager> subscription : subscriptions.entrySet())
		{
			subscription.getValue().removeSubscriber(subscription.getKey());
		}
		// Cleared after removal, so a second unsubscribe call does nothing and a new subscribe
		// starts from an empty map.
		subscriptions.clear();
	}

	/** Hands the newest object of each ADDED or CHANGED event to the callback. */
	@Nonnull
	private static <T> EventListener<T> listener(@Nonnull Class<T> type, @Nonnull Callback<T> callback)
	{
		return new EventListener<T>(type)
		{
			@Override
			public void onEvent(Action action, List<T> objects)
			{
				// REMOVED events and null or empty lists leave the receiver with its previous
				// value.
				if (action != Action.REMOVED && objects != null && !objects.isEmpty())
				{
					// The last element is taken as the newest; for [a, b, c] the callback gets c.
					callback.call(objects.get(objects.size() - 1));
				}
			}
		};
	}
}
