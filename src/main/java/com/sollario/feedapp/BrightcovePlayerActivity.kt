/*
 * Plays one video in a full-screen activity and reports its progress to Flutter. onCreate builds
 * the view first and then reads the video ID, policy key and account ID from the intent. It wires
 * progress, completion and play listeners to the video view's event emitter and asks the catalog
 * for the video, which starts once found. The playback position is turned into a percentage and
 * bucketed into milestones of 0, 25, 50, 75 and 100. Each event sent through BrightcovePlugin
 * carries the video's ID, name, duration, current offset, last milestone and segment label, and a
 * close event is sent when the activity is destroyed.
 */
package com.sollario.feedapp

import android.media.AudioManager
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView

import com.brightcove.player.edge.Catalog
import com.brightcove.player.edge.VideoListener
import com.brightcove.player.event.Event
import com.brightcove.player.event.EventEmitter
import com.brightcove.player.event.EventListener
import com.brightcove.player.event.EventType
import com.brightcove.player.model.Video
import com.brightcove.player.view.BrightcovePlayer
import com.brightcove.player.view.BrightcoveVideoView

/**
 * Brightcove Player Activity
 *
 */
class BrightcovePlayerActivity : BrightcovePlayer() {
    /**
     * Last playhead position from a PROGRESS event, used both for percentages and as the offset
     * sent with every event.
     */
    private var currentProgress: Int = 0
    /**
     * Highest milestone reported so far. It starts at 0, so the 0 bucket never triggers a report
     * from progress alone.
     */
    private var lastMilestone: Int = 0
    /**
     * Set only when the catalog returns the video. Any event sent before then throws on access and
     * is caught, so nothing is sent.
     */
    lateinit var currentVideo: Video

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            initView()
            initBrightCove()
        } catch (e: Exception) {
            e.printStackTrace()
         }
    }

    private fun initView() {
        try {
            // Must come before setContentView, because window features cannot be requested once
            // content has been added.
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
            setContentView(R.layout.activity_brightcove_player_activity)
            volumeControlStream = AudioManager.STREAM_MUSIC
            findViewById<ImageView>(R.id.close).setOnClickListener {
                finish()
            }
            // Assigns the superclass field that initBrightCove reads, so initView has to run
            // first.
            brightcoveVideoView = findViewById<View>(R.id.brightcove_video_view) as BrightcoveVideoView
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun initBrightCove() {
        try {
            // A missing extra becomes an empty string, and it is passed to the catalog as it is.
            val videoId = intent.getStringExtra("video_id") ?: ""
            val imageUrl = intent.getStringExtra("thumbnail") ?: ""
            val policyKey = intent.getStringExtra("policy_key") ?: ""
            val accountId = intent.getStringExtra("account_id") ?: ""

            val eventEmitter = brightcoveVideoView.eventEmitter
            // Listeners are attached before the lookup so that the PLAY and PROGRESS events from
            // the start in onVideo are caught.
            initEventTriggers(eventEmitter)
            val catalog = Catalog(eventEmitter, accountId, policyKey)
            findVideoInCatalog(videoId, catalog)
        } catch (e: Exception) {
            e.printStackTrace()
         }
    }

    private fun findVideoInCatalog(videoId: String, catalog: Catalog) {
        try {
            catalog.findVideoByID(videoId, object : VideoListener() {
                override fun onVideo(video: Video) {
                    try {
                        currentVideo = video
                        brightcoveVideoView.add(video)
                        brightcoveVideoView.start()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                // Prints the catalog error to standard output and closes the activity. onDestroy
                // then runs, but its close event is dropped because no video was set.
                override fun onError(err: String) {
                    // Print the error and close the player
                    print(err)
                    finish()
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun initEventTriggers(eventEmitter: EventEmitter) {
        try {
            eventEmitter.on(EventType.PROGRESS, object : EventListener {
                override fun processEvent(event: Event) {
                    try {
                        // A playheadPosition that is not an Int throws here, and the event is
                        // skipped.
                        currentProgress = event.properties["playheadPosition"] as Int
                        val percentage = calculateProgressPercentage()
                        val newMilestone = calculateMilestone(percentage)
                        // Only forward moves report, so each milestone is sent at most once from
                        // progress. Seeking back does not lower lastMilestone.
                        if (newMilestone > lastMilestone) {
                            onMilestoneReached(newMilestone, percentage)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                     }
                }
            })
            eventEmitter.on(EventType.COMPLETED, object : EventListener {
                override fun processEvent(event: Event) {
                    try {
                        // Completion always reports 100, even if progress already reported it, so
                        // 100 can be sent twice.
                        onMilestoneReached(100, 100.0)
                    } catch (e: Exception) {
                        e.printStackTrace()
                     }
                }
            })
            eventEmitter.on(EventType.PLAY, object : EventListener {
                override fun processEvent(event: Event) {
                    try {
                        // The play event carries whatever milestone was last reached, for example
                        // 0 on the first start.
                        sendBrightCoveEvent("play")
                    } catch (e: Exception) {
                        e.printStackTrace()
                     }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun calculateProgressPercentage(): Double {
        return try {
            ((currentProgress.toDouble() / currentVideo.duration) * 100)
        } catch (e: Exception) {
            e.printStackTrace()
            0.0
        }
    }

    private fun calculateMilestone(progressPercent: Double): Int {
        return try {

            // Buckets include their lower bound and exclude their upper bound: 24.9 gives 0, 25.0
            // gives 25 and 99.9 gives 75. Values of 100 or more, including Infinity, give 100.
            // Negatives and NaN fall through to -1, which the caller's greater-than check ignores.
            if (progressPercent.isInRange(0.0, 25.0)) {
                0
            } else if (progressPercent.isInRange(25.0, 50.0)) {
                25
            } else if (progressPercent.isInRange(50.0, 75.0)) {
                50
            } else if (progressPercent.isInRange(75.0, 100.0)) {
                75
            } else if (progressPercent >= 100) {
                100
            } else {
                -1
            }
        } catch (e: Exception) {
            e.printStackTrace()
            -1
        }

    }


    companion object {
        /**
         * Maps each milestone to the segment label sent with it. From 25 on, the label names the
         * span just completed, and 0 shares "0-25" with 25.
         */
        val mileStoneToSegmentMap: HashMap<Int, String> = hashMapOf(Pair(0, "0-25"), Pair(25, "0-25"), Pair(50, "26-50"), Pair(75, "51-75"), Pair(100, "76-100"))
    }

    private fun calculateMilestoneFromDynamicData(progressPercent: Double): Int {
        return try {
            val keyList =
                mileStoneToSegmentMap.keys.toList()

            keyList.forEachIndexed { index, value ->
                if (index == (keyList.size - 1) && progressPercent >= value) {
                    return value
                }
                if (progressPercent.isInRange(value.toDouble(), keyList[index + 1].toDouble())) {
                    return value
                }
            }


            -1
        } catch (e: Exception) {
            e.printStackTrace()
            -1
        }

    }


    /**
     * The lower bound is included and the upper bound excluded, so adjacent ranges never overlap.
     */
    private fun Double.isInRange(lowerBound: Double, upperBound: Double): Boolean {
        return (this >= lowerBound && this < upperBound)
    }


    private fun getSegment(milestone: Int): String {
        return try {
            // A milestone not in the map, such as -1, gets an empty segment.
            if (mileStoneToSegmentMap.containsKey(milestone)) mileStoneToSegmentMap[milestone]
                    ?: "" else ""
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    private fun sendBrightCoveEvent(eventName: String) {
        try {
            // Every value except the ID and name is sent as a string. The event name becomes the
            // Flutter method name.
            val map: MutableMap<String, Any> = mutableMapOf()
            map["media_id"] = currentVideo.id
            map["media_name"] = currentVideo.name
            map["media_duration"] = currentVideo.duration.toString()
            map["media_offset"] = currentProgress.toString()
            map["media_milestone"] = lastMilestone.toString()
            map["media_segment"] = getSegment(lastMilestone)
            BrightcovePlugin.invokeFlutterMethod(eventName, map)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun onMilestoneReached(milestone: Int, progressPercent: Double) {
        try {
            // The milestone is stored before sending, so the event carries it and later PROGRESS
            // checks compare against it.
            lastMilestone = milestone
            Log.d("MILESTONE", "${lastMilestone} - ${progressPercent}%")
            sendBrightCoveEvent("milestone")
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onDestroy() {
        try {
            // Sent before super.onDestroy. If the plugin channel was never set up,
            // invokeFlutterMethod throws inside sendBrightCoveEvent and the event is lost.
            sendBrightCoveEvent("close")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onDestroy()
    }

}
