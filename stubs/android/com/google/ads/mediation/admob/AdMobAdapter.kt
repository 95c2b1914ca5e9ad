// Stand-in for AdMob's mediation adapter class: only its name is used, as the key of network extras.
package com.google.ads.mediation.admob

class AdMobAdapter
