/*
 * Re-merges the IPTV and P2P station bundles into the live channel list while keeping playback,
 * selection, scroll and focus steady. It first drops out if the activity is gone or a newer merge
 * generation exists. It records each piece of view state by cross-source station key, because
 * channel indices shift once the bundles are installed. It then maps that state back by key,
 * rebuilds categories, and decides whether to keep, replay, start or stop playback. Focus is
 * restored in posted callbacks guarded by focus generations, and live-game station matches are
 * recomputed on the io executor.
 */
package com.welvarix.app

import android.os.SystemClock
import android.util.Log
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welvarix.app.NativeLiveActivity.Channel
import com.welvarix.app.NativeLiveActivity.StationBundle

/**
 * One captured merge request: generation must still equal the activity's
 * crossSourceMergeGeneration when run, and startedAt is an elapsedRealtime stamp used only for the
 * timing log.
 */
internal class MergeCrossSourcesAction(
    private val activity: NativeLiveActivity,
    private val generation: Long,
    private val snapshotsCurrent: () -> Boolean,
    private val bundles: List<StationBundle>,
    private val combined: List<Channel>,
    private val startedAt: Long,
) : () -> Unit {
    override fun invoke() {
        if (activity.isFinishing || activity.isDestroyed || generation != activity.crossSourceMergeGeneration) return
        // On TV navigation, payloads or favorites changed since the bundles were built make them
        // stale, so a fresh merge is requested instead of installing them.
        if (activity.tvLiveNavigation && !snapshotsCurrent()) { activity.mergeAvailableCrossSources(); return }
        val hadPlayingIndex = activity.playingIndex in activity.channels.indices
        val playingCategoryKey = activity.playingCategoryKey
        // Indices are not stable across installStationBundles, so the playing and selected
        // channels are remembered by station key; an out-of-range index yields an empty key.
        val playingKey = activity.channels.getOrNull(activity.playingIndex)?.let(activity::crossSourceStationKey).orEmpty()
        val selectedKey = activity.channels.getOrNull(activity.selectedIndex)?.let(activity::crossSourceStationKey).orEmpty()
        val channelsLayoutManager = activity.channelsView.layoutManager as? LinearLayoutManager
        val firstVisiblePosition = channelsLayoutManager?.findFirstVisibleItemPosition() ?: RecyclerView.NO_POSITION
        // visibleChannels holds indices into channels, so the first visible row maps through it to
        // a station key; its top pixel offset is kept to restore the same scroll position.
        val anchorKey =
            activity.visibleChannels.getOrNull(firstVisiblePosition)
                ?.let(activity.channels::getOrNull)
                ?.let(activity::crossSourceStationKey)
                .orEmpty()
        val anchorOffset = channelsLayoutManager?.findViewByPosition(firstVisiblePosition)?.top ?: 0
        // Only channels carrying some guide text or upcoming entries are kept, so empty guide data
        // never overwrites the new channels below.
        val previousChannels =
            activity.channels.filterNot { channel ->
                channel.now.isBlank() &&
                    channel.next.isBlank() &&
                    channel.description.isBlank() &&
                    channel.upcoming.isEmpty()
            }
        val previousByKey = previousChannels.associateBy(activity::crossSourceStationKey)
        val channelsHadFocus = activity.focusIsInside(activity.channelsView)
        val categoriesHadFocus = activity.focusIsInside(activity.categoriesView)
        val focusedCategoryKey =
            if (categoriesHadFocus) {
                activity.categories
                    .getOrNull(activity.focusedAdapterPosition(activity.categoriesView))
                    ?.let(activity::categoryIdentity)
                    .orEmpty()
            } else {
                ""
            }
        val playingIndex = activity.playingIndex.takeIf { it in activity.channels.indices }
        // The URL of the source in use is kept so the same source can be reselected on the
        // restored station.
        val preservedPlayingSource = playingIndex?.let(activity::activeChannelSource)?.url.orEmpty()
        val selectedCategoryKey = activity.currentCategory
        activity.installStationBundles(bundles, combined.size, notifyAdapter = false)
        // Guide fields are carried over by key; stations absent from the old list keep whatever
        // the bundles supplied until syncGuideFromActiveSource runs.
        activity.channels.forEach { channel ->
            previousByKey[activity.crossSourceStationKey(channel)]?.let { previous ->
                channel.now = previous.now
                channel.next = previous.next
                channel.description = previous.description
                channel.start = previous.start
                channel.end = previous.end
                channel.nowIcon = previous.nowIcon
                channel.upcoming = previous.upcoming
            }
        }
        activity.syncGuideFromActiveSource(preserveCurrent = true)
        activity.hybridCatalogApplied = true
        activity.logGloboSourceCoverage()
        activity.exportChannelArtManifest(combined.size)
        val restoredPlayingIndex = activity.channels.indexOfFirst { activity.crossSourceStationKey(it) == playingKey }
        var playbackMatchIndex = restoredPlayingIndex
        var playbackRestored = false
        var clearCatalogPlayback = false
        // Example: the playing station moved from index 5 to 7; if its old URL is still among the
        // sources at 7, that source is reselected and nothing restarts, otherwise
        // playbackMatchIndex stays 7 and the station is replayed below. A station with no sources
        // also counts as restored.
        if (hadPlayingIndex && restoredPlayingIndex >= 0) {
            activity.playingIndex = restoredPlayingIndex
            val restoredSources = activity.stationSources[restoredPlayingIndex]
            val selectedSourceIndex = restoredSources.indexOfFirst { it.url == preservedPlayingSource }
            if (selectedSourceIndex >= 0) activity.stationSourceSelections[restoredPlayingIndex] = selectedSourceIndex
            playbackRestored = selectedSourceIndex >= 0 || restoredSources.isEmpty()
            // The station is replayed only when its previous source is no longer offered.
            if (playbackRestored) playbackMatchIndex = -1
        } else {
            // The playing station vanished from the merged catalog, so playback state is cleared
            // and clearCatalogPlayback makes the code below pick a replacement or stop.
            if (hadPlayingIndex) {
                activity.playingIndex = -1
                activity.playingCategoryKey = ""
                clearCatalogPlayback = true
            }
            playbackMatchIndex = -1
        }
        val selectedIndexAfterMerge = activity.channels.indexOfFirst { activity.crossSourceStationKey(it) == selectedKey }
        activity.rebuildCategories()
        // Matched by category identity, falling back to defaultLiveCategory when the old category
        // no longer exists.
        val restoredCategory =
            activity.categories.firstOrNull {
                activity.categoryIdentity(it) == activity.categoryIdentity(selectedCategoryKey)
            }
                ?: activity.defaultLiveCategory()
        if (selectedIndexAfterMerge >= 0) activity.selectedIndex = selectedIndexAfterMerge
        restoredCategory?.let { activity.commitCategory(it, restoreFocus = false, dispatch = true) }
        // Scrolls the anchored station's new row back to the saved pixel offset; nothing scrolls
        // if it is not in the visible list.
        activity.visibleChannels.indexOfFirst { activity.crossSourceStationKey(activity.channels[it]) == anchorKey }
            .takeIf { it >= 0 }
            ?.let { position ->
                channelsLayoutManager?.scrollToPositionWithOffset(position, anchorOffset)
            }
        // enforcePlayingCategoryPolicy may change playback; a bumped playGeneration records that,
        // and the replay of the restored station is then skipped.
        val playbackGeneration = activity.playGeneration
        activity.enforcePlayingCategoryPolicy()
        val playbackInvalidated = activity.playGeneration != playbackGeneration
        // Reapplied after the category commit, only when the station is in the committed
        // category's visible list.
        if (selectedIndexAfterMerge >= 0 && selectedIndexAfterMerge in activity.visibleChannels) {
            activity.selectedIndex = selectedIndexAfterMerge
        }
        activity.channels.getOrNull(activity.selectedIndex)?.let(activity::renderInfo)
        if (categoriesHadFocus && !activity.fullscreen) {
            val categoryPosition = activity.categories.indexOfFirst { activity.categoryIdentity(it) == focusedCategoryKey }
                .takeIf { it >= 0 }
                ?: activity.categories.indexOf(activity.currentCategory).coerceAtLeast(0)
            // Focus restoration runs later via post; the captured generations and category let the
            // callback drop out if focus or category changed meanwhile.
            val categoryFocusGeneration = activity.categoryFocusGeneration
            val channelFocusGeneration = activity.channelFocusGeneration
            val selectedCategory = activity.categoryIdentity(activity.currentCategory)
            activity.categoriesView.post {
                if (
                    activity.isFinishing ||
                    activity.isDestroyed ||
                    activity.liveActivityPaused ||
                    activity.fullscreen ||
                    activity.sourceGate.isVisible ||
                    categoryFocusGeneration != activity.categoryFocusGeneration ||
                    channelFocusGeneration != activity.channelFocusGeneration ||
                    selectedCategory != activity.categoryIdentity(activity.currentCategory)
                ) return@post
                // Focus is taken back only if nothing holds it or it is still inside the category
                // list.
                if (activity.currentFocus == null || activity.focusIsInside(activity.categoriesView)) {
                    activity.focusCategoryPosition(categoryPosition, redirectWhileGateVisible = false)
                }
            }
        } else if (channelsHadFocus && !activity.fullscreen) {
            // Falls back to the first row when the selected station is not visible.
            val visiblePosition = activity.visibleChannels.indexOf(activity.selectedIndex).coerceAtLeast(0)
            val channelFocusGeneration = activity.channelFocusGeneration
            activity.channelsView.post {
                if (channelFocusGeneration == activity.channelFocusGeneration && !activity.fullscreen) {
                    activity.focusChannelPosition(visiblePosition, redirectWhileGateVisible = false)
                }
            }
        }
        if (activity.fullscreen) {
            if (activity.playingIndex in activity.channels.indices) activity.updateLiteFullscreenSourceButtons(activity.playingIndex)
        }
        // The replay case needs playing position, playing category and play generation all
        // unchanged; otherwise a cleared catalog plays the selected visible station, else the
        // first visible one, else nothing.
        val playbackTarget =
            when {
                playbackMatchIndex in activity.channels.indices &&
                    activity.playingIndex == playbackMatchIndex &&
                    activity.playingCategoryKey == playingCategoryKey &&
                    !playbackInvalidated -> playbackMatchIndex
                clearCatalogPlayback && selectedIndexAfterMerge >= 0 && selectedIndexAfterMerge in activity.visibleChannels ->
                    selectedIndexAfterMerge
                clearCatalogPlayback -> activity.visibleChannels.firstOrNull() ?: -1
                else -> -1
            }
        if (playbackTarget in activity.channels.indices) {
            // The decoder surface is kept only when replaying the station that was already
            // playing.
            val preserveDecoderSurface = playbackTarget == playbackMatchIndex
            // The source gate may not have been created yet.
            val sourceGateVisible =
                try {
                    activity.sourceGate.isVisible
                } catch (e: UninitializedPropertyAccessException) {
                    false
                }
            if (activity.liveActivityPaused || sourceGateVisible) {
                // Defer playback until the activity resumes or the source gate closes.
                activity.pendingCatalogPlaybackIndex = playbackTarget
                activity.cancelChannelReconnect()
                activity.cancelSourceOpeningWatchdog()
                activity.player?.stop()
                // playingIndex already points at the deferred target; channelRendered and
                // pictureReady are reset because the player was just stopped.
                activity.playingIndex = playbackTarget
                if (clearCatalogPlayback) {
                    activity.playingCategoryKey = activity.categoryIdentity(activity.currentCategory)
                }
                activity.channelRendered = false
                activity.pictureReady = false
            } else {
                activity.pendingCatalogPlaybackIndex = -1
                activity.playChannel(playbackTarget, preserveDecoderSurface = preserveDecoderSurface)
            }
        } else if (clearCatalogPlayback) {
            // The previously playing station is gone from the merged catalog: stop playback.
            activity.pendingCatalogPlaybackIndex = -1
            activity.cancelChannelReconnect()
            activity.cancelSourceOpeningWatchdog()
            activity.player?.stop()
            activity.playingIndex = -1
            activity.playingCategoryKey = ""
            activity.channelRendered = false
            activity.pictureReady = false
            activity.clearChannelSwitchFreeze()
            activity.loadingLayer.isGone = true
        }
        Log.i(
            "TQNativeLive",
            "hybrid catalog merged iptv=${activity.iptvPayload.channels.size} " +
                "p2p=${activity.p2pPayload.channels.size} stations=${activity.channels.size} " +
                "ms=${SystemClock.elapsedRealtime() - startedAt}",
        )
        // guideKey prefers the current category if it is subtitled, then the playing category if
        // subtitled, else the current category.
        if (activity.pictureReady) {
            val guideKey =
                activity.categoryIdentity(activity.currentCategory)
                    .takeIf(activity::isSubtitledCategoryKey)
                    ?: activity.playingCategoryKey.takeIf(activity::isSubtitledCategoryKey)
                    ?: activity.categoryIdentity(activity.currentCategory)
            // Refresh the selected guide against the just-installed merged EPG.
            activity.startGuideLoad(guideKey, activity.selectedIndex)
        }
        if (activity.liveGames.isEmpty()) return
        // Station indices changed, so each live game's matches and hints are recomputed on the io
        // executor; the UI refresh is posted back and skipped once the activity finishes or games
        // mode is off.
        activity.io.execute {
            activity.liveGames.forEach { game ->
                game.stations = activity.matchGameStations(game)
                game.hinted = activity.hintGameStations(game)
            }
            activity.ui.post {
                if (activity.isFinishing || !activity.gamesMode) return@post
                activity.channelsView.adapter?.notifyDataSetChanged()
                activity.renderGameBanner(activity.liveGames.getOrNull(activity.selectedGameIndex))
                // The games channel panel is reopened only when already visible, so it shows the
                // new matches.
                if (activity.gamesChannelsPanel?.isVisible == true) {
                    activity.liveGames.getOrNull(activity.selectedGameIndex)?.let(activity::openGameChannels)
                }
            }
        }
    }

}
