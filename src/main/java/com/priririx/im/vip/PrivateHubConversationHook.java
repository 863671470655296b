/*
 * Swaps the conversation list adapter of a classic or minimalist conversation fragment for a
 * subclass that first passes every data update to
 * PrivateHubConversationBridge.removePinnedEntries. It also wraps the old adapter's listener so
 * that taps, long presses and more-view taps on hub entries are routed to the bridge or dropped.
 * attachConversationFragment posts the swap to the fragment's view, marks that view as handled,
 * and schedules two later resyncs. Reflection reads the layout's presenter, the presenter's loaded
 * list and the adapter's listener, and any reflective failure yields null, which skips that step.
 * The presenter is pointed at the new adapter so that its later updates reach it.
 */
package com.priririx.im.vip;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.tencent.qcloud.tuikit.tuiconversation.R;
import com.tencent.qcloud.tuikit.tuiconversation.bean.ConversationInfo;
import com.tencent.qcloud.tuikit.tuiconversation.classicui.interfaces.OnConversationAdapterListener;
import com.tencent.qcloud.tuikit.tuiconversation.classicui.page.TUIConversationFragment;
import com.tencent.qcloud.tuikit.tuiconversation.classicui.widget.ConversationLayout;
import com.tencent.qcloud.tuikit.tuiconversation.classicui.widget.ConversationListAdapter;
import com.tencent.qcloud.tuikit.tuiconversation.classicui.widget.ConversationListLayout;
import com.tencent.qcloud.tuikit.tuiconversation.interfaces.IConversationListAdapter;
import com.tencent.qcloud.tuikit.tuiconversation.minimalistui.page.TUIConversationMinimalistFragment;
import com.tencent.qcloud.tuikit.tuiconversation.presenter.ConversationPresenter;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * 替换会话列表适配器，在列表中插入私信 Hub 固定入口，并拦截入口的点击与长按。
 */
public final class PrivateHubConversationHook {
    /**
     * Weak keys let destroyed views drop out of the set on their own. The synchronized wrapper
     * guards the contains and add calls. The set marks fragment views that were already handled so
     * a second attach does nothing, while a view the fragment creates again gets the adapter again.
     */
    private static final Set<View> WRAPPED_VIEWS =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    /**
     * Only static helpers; no instances are made.
     */
    private PrivateHubConversationHook() {
    }

    /**
     * Returns at once for a null fragment, a fragment without a view, or a view already marked, so
     * repeated calls for one view install only once.
     */
    public static void attachConversationFragment(Fragment fragment) {
        if (fragment == null || fragment.getView() == null || WRAPPED_VIEWS.contains(fragment.getView())) {
            return;
        }
        // The checks run again inside the posted task because the view may have been destroyed, or
        // handled by an earlier queued task, before this one runs; two attaches before the first
        // task runs both post, and this second check stops the later one.
        fragment.getView().post(() -> {
            if (fragment.getView() == null || WRAPPED_VIEWS.contains(fragment.getView())) {
                return;
            }
            // The context is captured by the wrapped listener and handed to handleHubClick on
            // every tap.
            Context context = fragment.getContext();
            if (context == null) {
                return;
            }
            // The fragment's type picks the classic or minimalist layout class; both are looked up
            // by the same resource id.
            if (fragment instanceof TUIConversationFragment) {
                ConversationLayout layout = fragment.getView().findViewById(R.id.conversation_layout);
                if (layout != null) {
                    installHubAwareAdapter(layout, context, false);
                }
            } else if (fragment instanceof TUIConversationMinimalistFragment) {
                com.tencent.qcloud.tuikit.tuiconversation.minimalistui.widget.ConversationLayout layout =
                        fragment.getView().findViewById(R.id.conversation_layout);
                if (layout != null) {
                    installHubAwareAdapterMinimalist(layout, context);
                }
            }
            // The view is marked even when no layout was found or it is neither fragment type,
            // so a later attach never retries it.
            WRAPPED_VIEWS.add(fragment.getView());
            // The sync runs again at 400 ms and 1200 ms after install, so rows the presenter loads
            // after the swap still reach the hub adapter.
            fragment.getView().postDelayed(() -> refreshHubRows(fragment), 400L);
            fragment.getView().postDelayed(() -> refreshHubRows(fragment), 1200L);
        });
    }

    /**
     * Runs from the delayed posts, so it checks the view and context again. It only resyncs an
     * adapter that is already installed and never installs one.
     */
    private static void refreshHubRows(Fragment fragment) {
        if (fragment == null || fragment.getView() == null || fragment.getContext() == null) {
            return;
        }
        if (fragment instanceof TUIConversationFragment) {
            ConversationLayout layout = fragment.getView().findViewById(R.id.conversation_layout);
            if (layout != null) {
                syncLoadedListToAdapter(layout, false);
            }
        } else if (fragment instanceof TUIConversationMinimalistFragment) {
            com.tencent.qcloud.tuikit.tuiconversation.minimalistui.widget.ConversationLayout layout =
                    fragment.getView().findViewById(R.id.conversation_layout);
            if (layout != null) {
                syncLoadedListToAdapterMinimalist(layout);
            }
        }
    }

    /**
     * An adapter that is null or already ours is only resynced. Otherwise the new adapter gets the
     * wrapped listener before it is attached, and the presenter is repointed so its later pushes
     * go to it and not to the old adapter.
     */
    private static void installHubAwareAdapter(ConversationLayout layout, Context context, boolean footerOnly) {
        ConversationListLayout listLayout = layout.getConversationList();
        ConversationListAdapter current = listLayout.getAdapter();
        if (current == null || current instanceof PriririxConversationListAdapter) {
            syncLoadedListToAdapter(layout, footerOnly);
            return;
        }
        PriririxConversationListAdapter adapter = new PriririxConversationListAdapter();
        // Only the classic path sets the folded style; the minimalist install does not.
        adapter.setShowFoldedStyle(true);
        adapter.setOnConversationAdapterListener(wrapClassicListener(context, getClassicListener(current)));
        listLayout.setAdapter((IConversationListAdapter) adapter);
        // If the presenter field cannot be read, the presenter is not repointed, and the sync
        // below also returns early.
        ConversationPresenter presenter = getPresenter(layout);
        if (presenter != null) {
            presenter.setAdapter(adapter);
        }
        // The new adapter starts empty, so the rows the presenter loaded before the swap are
        // pushed into it here.
        syncLoadedListToAdapter(layout, footerOnly);
    }

    private static void installHubAwareAdapterMinimalist(
            com.tencent.qcloud.tuikit.tuiconversation.minimalistui.widget.ConversationLayout layout,
            Context context) {
        com.tencent.qcloud.tuikit.tuiconversation.minimalistui.widget.ConversationListLayout listLayout =
                layout.getConversationList();
        com.tencent.qcloud.tuikit.tuiconversation.minimalistui.widget.ConversationListAdapter current =
                listLayout.getAdapter();
        // Mirrors the classic install, without the folded-style call.
        if (current == null || current instanceof PriririxConversationListAdapterMinimalist) {
            syncLoadedListToAdapterMinimalist(layout);
            return;
        }
        PriririxConversationListAdapterMinimalist adapter = new PriririxConversationListAdapterMinimalist();
        adapter.setOnConversationAdapterListener(wrapMinimalistListener(context, getMinimalistListener(current)));
        listLayout.setAdapter((IConversationListAdapter) adapter);
        ConversationPresenter presenter = getPresenterMinimalist(layout);
        if (presenter != null) {
            presenter.setAdapter(adapter);
        }
        syncLoadedListToAdapterMinimalist(layout);
    }

    /**
     * Returns without change when the adapter is not ours, or when the presenter or its list
     * cannot be read. The list is the presenter's own object read by reflection, not a copy. It is
     * passed to removePinnedEntries, then to the adapter, and then a redraw is requested.
     */
    private static void syncLoadedListToAdapter(ConversationLayout layout, boolean footerOnly) {
        ConversationListAdapter adapter = layout.getConversationList().getAdapter();
        if (!(adapter instanceof PriririxConversationListAdapter)) {
            return;
        }
        ConversationPresenter presenter = getPresenter(layout);
        if (presenter == null) {
            return;
        }
        List<ConversationInfo> loaded = getLoadedConversationList(presenter);
        if (loaded == null) {
            return;
        }
        // onDataSourceChanged in our adapter calls removePinnedEntries again on the same list,
        // which then finds nothing left to remove.
        PrivateHubConversationBridge.removePinnedEntries(loaded);
        adapter.onDataSourceChanged(loaded);
        // onDataSourceChanged only replaces the data, so a view refresh is requested as a separate
        // step.
        adapter.onViewNeedRefresh();
    }

    /**
     * Same steps as the classic sync, for the minimalist adapter type.
     */
    private static void syncLoadedListToAdapterMinimalist(
            com.tencent.qcloud.tuikit.tuiconversation.minimalistui.widget.ConversationLayout layout) {
        com.tencent.qcloud.tuikit.tuiconversation.minimalistui.widget.ConversationListAdapter adapter =
                layout.getConversationList().getAdapter();
        if (!(adapter instanceof PriririxConversationListAdapterMinimalist)) {
            return;
        }
        ConversationPresenter presenter = getPresenterMinimalist(layout);
        if (presenter == null) {
            return;
        }
        List<ConversationInfo> loaded = getLoadedConversationList(presenter);
        if (loaded == null) {
            return;
        }
        PrivateHubConversationBridge.removePinnedEntries(loaded);
        adapter.onDataSourceChanged(loaded);
        adapter.onViewNeedRefresh();
    }

    /**
     * Both overloads share getPresenterField, so each call site keeps its layout's own type.
     */
    private static ConversationPresenter getPresenter(ConversationLayout layout) {
        return getPresenterField(layout);
    }

    private static ConversationPresenter getPresenterMinimalist(
            com.tencent.qcloud.tuikit.tuiconversation.minimalistui.widget.ConversationLayout layout) {
        return getPresenterField(layout);
    }

    /**
     * getDeclaredField searches only the runtime class, so a presenter field inherited from a
     * superclass is not found. Any exception, including a failed cast, returns null.
     */
    private static ConversationPresenter getPresenterField(Object layout) {
        try {
            Field field = layout.getClass().getDeclaredField("presenter");
            field.setAccessible(true);
            return (ConversationPresenter) field.get(layout);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The field is looked up on ConversationPresenter itself, so it is also found when the
     * presenter is a subclass. The live list is returned.
     */
    private static List<ConversationInfo> getLoadedConversationList(ConversationPresenter presenter) {
        try {
            Field field = ConversationPresenter.class.getDeclaredField("loadedConversationInfoList");
            field.setAccessible(true);
            //noinspection unchecked
            return (List<ConversationInfo>) field.get(presenter);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads the listener the original adapter was given, so the wrapper can forward to it. On
     * failure it is null, and the wrapper then acts only on hub entries.
     */
    private static OnConversationAdapterListener getClassicListener(ConversationListAdapter adapter) {
        try {
            Field field = ConversationListAdapter.class.getDeclaredField("mOnConversationAdapterListener");
            field.setAccessible(true);
            return (OnConversationAdapterListener) field.get(adapter);
        } catch (Exception e) {
            return null;
        }
    }

    private static com.tencent.qcloud.tuikit.tuiconversation.minimalistui.interfaces.OnConversationAdapterListener
    getMinimalistListener(
            com.tencent.qcloud.tuikit.tuiconversation.minimalistui.widget.ConversationListAdapter adapter) {
        try {
            Field field = com.tencent.qcloud.tuikit.tuiconversation.minimalistui.widget.ConversationListAdapter.class
                    .getDeclaredField("mOnConversationAdapterListener");
            field.setAccessible(true);
            return (com.tencent.qcloud.tuikit.tuiconversation.minimalistui.interfaces.OnConversationAdapterListener)
                    field.get(adapter);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A tap goes to handleHubClick first; when that returns true the tap counts as handled and the
     * delegate is skipped. Long presses on hub entries are dropped, while data-change events are
     * passed on unchanged.
     */
    private static OnConversationAdapterListener wrapClassicListener(
            Context context,
            OnConversationAdapterListener delegate) {
        return new OnConversationAdapterListener() {
            @Override
            public void onItemClick(View view, int position, ConversationInfo info) {
                // A false result covers both ordinary rows and hub taps the bridge declines, and
                // both reach the original handler.
                if (PrivateHubConversationBridge.handleHubClick(context, info)) {
                    return;
                }
                if (delegate != null) {
                    delegate.onItemClick(view, position, info);
                }
            }

            @Override
            public void onItemLongClick(View view, ConversationInfo info) {
                if (PrivateHubConversationBridge.isHubEntry(info)) {
                    return;
                }
                if (delegate != null) {
                    delegate.onItemLongClick(view, info);
                }
            }

            @Override
            public void onConversationChanged(List<ConversationInfo> dataSource) {
                if (delegate != null) {
                    delegate.onConversationChanged(dataSource);
                }
            }
        };
    }

    /**
     * Same routing as the classic wrapper, plus the minimalist callbacks. Only item clicks, long
     * presses and more-view taps check for hub entries.
     */
    private static com.tencent.qcloud.tuikit.tuiconversation.minimalistui.interfaces.OnConversationAdapterListener
    wrapMinimalistListener(
            Context context,
            com.tencent.qcloud.tuikit.tuiconversation.minimalistui.interfaces.OnConversationAdapterListener delegate) {
        return new com.tencent.qcloud.tuikit.tuiconversation.minimalistui.interfaces.OnConversationAdapterListener() {
            @Override
            public void onItemClick(View view, int position, ConversationInfo info) {
                if (PrivateHubConversationBridge.handleHubClick(context, info)) {
                    return;
                }
                if (delegate != null) {
                    delegate.onItemClick(view, position, info);
                }
            }

            @Override
            public void onItemLongClick(View view, ConversationInfo info) {
                if (PrivateHubConversationBridge.isHubEntry(info)) {
                    return;
                }
                if (delegate != null) {
                    delegate.onItemLongClick(view, info);
                }
            }

            @Override
            public void onConversationChanged(List<ConversationInfo> dataSource) {
                if (delegate != null) {
                    delegate.onConversationChanged(dataSource);
                }
            }

            @Override
            public void onMarkConversationUnread(View view, ConversationInfo info, boolean isUnReadNum) {
                if (delegate != null) {
                    delegate.onMarkConversationUnread(view, info, isUnReadNum);
                }
            }

            @Override
            public void onMarkConversationHidden(View view, ConversationInfo info) {
                if (delegate != null) {
                    delegate.onMarkConversationHidden(view, info);
                }
            }

            @Override
            public void onClickMoreView(View view, ConversationInfo info) {
                // The more-view tap on a hub entry is dropped, matching the long-press rule.
                if (PrivateHubConversationBridge.isHubEntry(info)) {
                    return;
                }
                if (delegate != null) {
                    delegate.onClickMoreView(view, info);
                }
            }

            @Override
            public void onSwipeConversationChanged(ConversationInfo info) {
                if (delegate != null) {
                    delegate.onSwipeConversationChanged(info);
                }
            }
        };
    }
}
