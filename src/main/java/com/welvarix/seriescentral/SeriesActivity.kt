package com.welvarix.seriescentral

import com.welvarix.cinemacentral.PlayerActivity

/** The series title screen: the same extras and request-331 answer as PlayerActivity. */
class SeriesActivity : PlayerActivity() {
    override val titleKind = "Series"
}
