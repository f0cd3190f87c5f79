/*
 * Builds the main mediation adapter that loads a remote configuration, applies it to shared SDK
 * state and hands out per-format ad units. At construction it picks a cached config, then a
 * fallback, then an empty one. initAds either applies that config at once or passes itself to a
 * ServerRequest. applyConfig copies remote values into ad settings, user info, location and
 * privacy, then calls run, which initializes network adapters, rebuilds the per-format units and
 * reports success. setInitError notifies init listeners on the main handler. The arrays indexed by
 * AdFormat.value hold the units and info lists, and lock guards formatInfos.
 */
package com.velvovik.internal.mediation

import android.content.Context
import android.location.Geocoder
import android.telephony.TelephonyManager
import android.util.Log
import com.velvovik.internal.CasIdHelper
import com.velvovik.internal.ConfigCacheFactory
import com.velvovik.internal.LogUtils
import com.velvovik.internal.RemoteConfig
import com.velvovik.internal.ServerRequest
import com.velvovik.internal.impl.AdsSettingsImpl
import com.velvovik.internal.impl.CasMediationManager
import com.velvovik.internal.impl.MediationManagerImpl
import com.velvovik.internal.impl.NullAdapter
import com.velvovik.internal.integration.MediationStarter
import com.velvovik.internal.services.ServiceLocator
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationAppOpenAdRequest
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationInitAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.InitialConfiguration
import com.cleversolutions.ads.InitializationListener
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import org.json.JSONObject
import java.util.Locale
import kotlin.reflect.KClass

/**
 * The casId getter reads config.casId, so config.initCasId must run first in init before anything
 * uses casId.
 */
class MainAdAdapter(context: Context, casId: String)
    : MediationAdapterBase(), Runnable {

    /**
     * Guards formatInfos, which run clears and removeInfo changes from handler callbacks.
     */
    @JvmField
    val lock = Any()

    @JvmField
    var remoteConfig: RemoteConfig

    /**
     * Seven slots indexed by AdFormat.value; run swaps in a whole new array, so this is var while
     * the sibling arrays are val.
     */
    @JvmField
    var formatUnits = arrayOfNulls<AdFormatUnit>(7)

    @JvmField
    val formatLoaders = arrayOfNulls<FormatLoader>(7)

    /**
     * Per-format MediationInfo lists; run resets every slot to null, and removeInfo drops single
     * entries.
     */
    @JvmField
    val formatInfos = arrayOfNulls<ArrayList<MediationInfo>>(7)

    @JvmField
    var mediationManager: MediationManagerImpl? = null

    /**
     * Holds the last init error message; setInitError ignores a repeat of the same message, and
     * run uses it to decide whether to schedule a retry.
     */
    @JvmField
    var initError: String? = null

    /**
     * When null, setInitError has nobody to notify; it is set back to null only after a
     * notification with no error.
     */
    @JvmField
    var initListeners: ArrayList<InitializationListener>? = null

    /**
     * Returns the value stored by config.initCasId, not the normalized id used for cache lookups.
     */
    val casId: String
        get() = config.casId

    init {
        config.initCasId(casId)
        // The normalized id is used only as the cache key; the raw casId is what config keeps.
        val id = CasIdHelper.normalize(casId)
        // Falls back to the given context when applicationContext is null.
        val appContext = context.applicationContext ?: context
        // Lookup order is cache, then fallback, then a fresh RemoteConfig, so remoteConfig is
        // never null after init.
        var targetConfig: RemoteConfig? = ConfigCacheFactory.load(appContext, id)
        if (targetConfig == null) {
            targetConfig = ConfigCacheFactory.loadFallback(appContext, id)
            if (targetConfig == null) {
                targetConfig = RemoteConfig()
            }
        }
        remoteConfig = targetConfig

        // In test mode the override object becomes remoteConfig, with the loaded config merged
        // into it.
        if (ServiceLocator.isTestMode()) {
            val testConfig = ConfigCacheFactory.createOverride()
            testConfig.merge(remoteConfig)
            remoteConfig = testConfig
        }

        config.applyName("Main")
        config.attach(this, 33)
    }

    override fun getNetworkClass(): KClass<*> = CAS::class

    override fun getSDKVersion(): String = "4.0.0-beta8"

    override fun getAdapterVersion(): String = "4.0.0-beta8"

    override fun initAds(request: MediationInitAdRequest) {
        val consoleTag = "CAS.AI"
        // If the simple name differs from the literal, the class was renamed by shrinking, which
        // the log message blames on missing keep rules.
        if (MainAdAdapter::class.simpleName != "MainAdAdapter") {
            Log.println(
                Log.ERROR,
                consoleTag,
                "${getLogTag()}: Failed to find some required classes. Please ensure proguard rules have not been omitted from the build."
            )
        }
        try {
            // JSONObject.wrap is present in Android's org.json; a replacement library without it
            // throws here, and the error is only logged, so init still continues.
            JSONObject.wrap(JSONObject.NULL)
        } catch (e: Throwable) {
            LogUtils.logWithStack(
                e,
                StringBuilder("\n"),
                StringBuilder().append(getLogTag())
                    .append(": Detected non-Android core JSON library. Please double-check that none of your third party libraries include custom implementation of org.json.JSONObject."),
                Log.ERROR,
                consoleTag
            )
        }
        // A test request whose casId has no '.' skips the server entirely and applies the current
        // config.
        if (request.isTestRequest() && !casId.contains('.')) {
            applyConfig(null, null)
        } else {
            // A config already marked cached is applied without any network request.
            if (remoteConfig.isCached) {
                if (CAS.settings.debugMode) {
                    Log.println(
                        Log.DEBUG,
                        consoleTag,
                        "${getLogTag()}: Remote configuration applied from cache"
                    )
                }
                applyConfig(null, null)
            } else {
                // Cleared before a new request so an old error does not suppress the next
                // setInitError with the same message.
                initError = null
                val application = ServiceLocator.contextService.application
                try {
                    val serverRequest = ServerRequest(application, this)
                    try {
                        // If building the body fails, an empty body is written so the request is
                        // still sent.
                        serverRequest.writeBody(application)
                    } catch (e: Throwable) {
                        Log.println(
                            Log.WARN,
                            consoleTag,
                            "${getLogTag()}: Failed to create request body" + "\n" + Log.getStackTraceString(e)
                        )
                        serverRequest.writeEmptyBody()
                    }
                    serverRequest.send()
                } catch (e: Throwable) {
                    // When the request cannot be created or sent, the current config is still
                    // applied, so run and the listeners are still reached.
                    LogUtils.logWithStack(
                        e,
                        StringBuilder("\n"),
                        StringBuilder().append(getLogTag()).append(": Failed to create server request"),
                        Log.ERROR,
                        consoleTag
                    )
                    applyConfig(null, null)
                }
            }
        }
    }

    /**
     * Banner, interstitial, native and rewarded loads require initialization; app-open passes
     * false and needs only a config with sources.
     */
    override fun loadAd(request: MediationBannerAdRequest): MediationAdLoader? {
        return prepareUnit(request, true)
    }

    override fun loadAd(request: MediationInterstitialAdRequest): MediationAdLoader? {
        return prepareUnit(request, true)
    }

    override fun loadAd(request: MediationNativeAdRequest): MediationAdLoader? {
        return prepareUnit(request, true)
    }

    override fun loadAd(request: MediationRewardedAdRequest): MediationAdLoader? {
        return prepareUnit(request, true)
    }

    override fun loadAd(request: MediationAppOpenAdRequest): MediationAdLoader? {
        return prepareUnit(request, false)
    }

    /**
     * Final stage of initialization, called at the end of applyConfig.
     */
    override fun run() {
        // A postponed adapter returns before clearing any state, so none of the steps below take
        // effect.
        if (ServiceLocator.isPostponed(this)) {
            if (CAS.settings.debugMode)
                Log.d("CAS.AI", "${getLogTag()}: postponed")
            return
        }
        // checkRemote can postpone the adapter, so the postponed state is checked a second time
        // after it.
        if (ServiceLocator.consentManager.checkRemote(remoteConfig) && ServiceLocator.isPostponed(this)) {
            return
        }
        if (ServiceLocator.isTestMode()) {
            Log.println(
                Log.ERROR,
                "CAS.AI",
                "${getLogTag()}: complete (4.0.0-beta8) in TEST AD MODE '$casId'" +
                    "\n!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!" +
                    "\nMake sure you replace these test ad mode to FALSE before publishing your app." +
                    "\n!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!"
            )
        } else {
            Log.println(
                Log.INFO,
                "CAS.AI",
                "${getLogTag()}: complete (4.0.0-beta8) for '$casId' from ${remoteConfig.source}"
            )
        }
        // Cleared under lock because removeInfo changes these lists from handler callbacks.
        synchronized(lock) {
            for (index in formatInfos.indices) {
                formatInfos[index] = null
            }
        }
        val config = remoteConfig
        // initAds checks this flag on the current config to skip the server request next time.
        config.isCached = true
        var index = 0
        // Each non-null slot of units names a network index; appendEarly false means only adapters
        // with early_init set to 1 are built.
        while (index < config.units.size) {
            if (config.units[index] != null) {
                initAdapter(index, false)
            }
            index++
        }
        // Network index 3 is initialized whether or not units has an entry for it.
        initAdapter(3, false)
        ServiceLocator.adapters.getAd(9, null)
            .onUserPrivacyChanged(ServiceLocator.privacy)

        // Early Init Test Suit networks
        val testSuitNet = ServiceLocator.getRemoteString("OpenTestSuit")
        if (testSuitNet != null) {
            // Maps the remote string to a network index. "cas" instead posts a MediationStarter to
            // the main handler after 2000 ms when a manager exists, and yields null so no adapter
            // is early-initialized.
            val earlyNetwork = when (testSuitNet) {
                "cas" -> {
                    val manager = mediationManager
                    if (manager != null) {
                        val starter = MediationStarter(manager)
                        if (starter.manager != null) {
                            CASHandler.main(2000, starter)
                        }
                    }
                    null
                }
                "max" -> 5
                "admob" -> 0
                "is" -> 14
                else -> null
            }
            if (earlyNetwork != null) {
                if (CAS.settings.debugMode) {
                    Log.println(
                        Log.VERBOSE,
                        "CAS.AI",
                        "${getLogTag()}: ${AdNetwork.getDisplayName(earlyNetwork)} Begin early init for Test Suit"
                    )
                }
                // With appendEarly true, initAdapter skips the early_init check and builds the
                // adapter at once.
                initAdapter(earlyNetwork, true)
            }
        }

        // Each existing unit is replaced by one built from the new config and weights, keeping its
        // listener and request. The old unit loses its listener and its groups are stopped so it
        // stops reporting. If creation returns null, the slot becomes null but the old unit is
        // still stopped.
        val formatUnits = formatUnits
        val newUnits = arrayOfNulls<AdFormatUnit>(formatUnits.size)
        for (index in formatUnits.indices) {
            val source = formatUnits[index]
            var target: AdFormatUnit? = null
            if (source != null) {
                target = UnitFactory.createFormatUnit(
                    source.format,
                    casId,
                    config,
                    config.weights[source.format.value]
                )
                if (target != null) {
                    target.listener = source.listener
                    target.request = source.request
                    target.refresh()
                }
                source.listener = null
                for (unitGroup in source.groups) {
                    unitGroup.stop()
                }
            }
            newUnits[index] = target
        }
        // The new array is assigned only after every slot is built.
        this.formatUnits = newUnits
        for (info in config.sources) {
            info.pendingData = null
        }
        // A pending error is cleared and a retry is scheduled 60000 ms later; with no error, no
        // retry is scheduled.
        if (initError != null) {
            initError = null
            this.config.scheduleRetry(60000)
        }
        initRequest.onSuccess()
        mediationManager?.apply {
            // Loading mode 5 turns both formats off. Otherwise bit 2 of flags enables interstitial
            // and bit 4 enables rewarded. For example, flags 6 enables both, and flags 2 enables
            // interstitial only.
            val loadingAllowed = CAS.settings.loadingMode != 5
            interstitial.isEnabled = loadingAllowed && (flags and 2) == 2
            rewarded.isEnabled = loadingAllowed && (flags and 4) == 4
        }
        // A null error and message reach the listeners as a successful initialization.
        setInitError(null, null)
    }

    /**
     * NullAdapter.instance marks a network with no adapter. Adapters without an initClass are
     * configured but not built. A non-early call builds only when the early_init setting reads 1;
     * the default is 1 when initMode is 3, otherwise 0.
     */
    fun initAdapter(network: Int, appendEarly: Boolean) {
        val adapter: MediationAdapterBase = ServiceLocator.adapters.getAd(network, null)
        if (adapter === NullAdapter.instance) return
        adapter.config.applyRemote(remoteConfig, null)
        if (adapter.config.initClass != null) {
            if (!appendEarly) {
                val adapterConfig = adapter.config
                if (adapterConfig.readSetting(
                        if (adapterConfig.initMode == 3) 1 else 0,
                        "early_init"
                    ) != 1
                ) {
                    return
                }
            }
            AdapterFactory.create(adapter, null, casId)?.buildAndInit()
        }
    }

    /**
     * Any error ends the call, except "Server error" when the current config already has sources.
     * In that case the existing config is used. Known messages map to NO_CONNECTION or AdError
     * codes 0 and 10, and an unregistered id is also logged.
     */
    fun applyConfig(target: RemoteConfig?, error: String?) {
        if (error != null && !(error == "Server error" && remoteConfig.sources.isNotEmpty())) {
            when (error) {
                "Connection failed" -> setInitError(AdError.NO_CONNECTION, error)
                "Server error" -> setInitError(AdError(0, error), error)
                "Not registered ID" -> {
                    Log.println(
                        Log.ERROR,
                        "CAS.AI",
                        "${getLogTag()}: CAS ID is not registered in system: $casId"
                    )
                    setInitError(AdError(10, error), error)
                }
                else -> {
                    setInitError(AdError(10, error), error)
                }
            }
            return
        }

        if (target != null) {
            if (CAS.settings.debugMode) {
                Log.println(
                    Log.DEBUG,
                    "CAS.AI",
                    "${getLogTag()}: Apply new remote configuration"
                )
            }
            // Test mode merges the new config into the override instead of replacing it.
            if (ServiceLocator.isTestMode()) {
                remoteConfig.merge(target)
            } else {
                remoteConfig = target
            }
        } else if (!ServiceLocator.network.isOnline()) {
            setInitError(AdError.NO_CONNECTION, "Connection failed")
            return
        }

        val settings = CAS.settings as AdsSettingsImpl
        // -1 means the value is not set remotely. Each applied value also sets one bit in
        // settings.flags: 1 for banner, 2 for interstitial, 4 for trial ad-free.
        var value = remoteConfig.bannerRefresh
        if (value > -1) {
            settings.bannerRefresh = value
            settings.flags = settings.flags or 1
            if (settings.debugMode) {
                Log.d(
                    "CAS.AI",
                    "AdsSettings: [Remote Settings] Banner Ads refresh interval changed to ${remoteConfig.bannerRefresh} sec"
                )
            }
        }

        value = remoteConfig.interstitialInterval
        if (value > -1) {
            settings.interstitialInterval = value
            settings.flags = settings.flags or 2
            if (settings.debugMode) {
                Log.d(
                    "CAS.AI",
                    "AdsSettings: [Remote Settings] Interstitial Ads interval changed to ${remoteConfig.interstitialInterval} sec"
                )
            }
        }

        value = remoteConfig.trialAdFree
        if (value > -1) {
            settings.trialAdFree = value
            settings.flags = settings.flags or 4
            if (settings.debugMode) {
                Log.d(
                    "CAS.AI",
                    "AdsSettings: [Remote Settings] Trial Ad Free interval changed to ${remoteConfig.trialAdFree} sec"
                )
            }
        }

        val userInfo = ServiceLocator.userInfo
        val remoteHost = remoteConfig.hostValue
        if (remoteHost != null) {
            // A value containing ':' is taken as a full endpoint; any other value is taken as a
            // host name.
            if (remoteHost.contains(':')) {
                userInfo.endpoint = remoteHost
            } else {
                userInfo.host = remoteHost
            }
        }
        var remoteValue = remoteConfig.bundleId
        if (remoteValue != null) {
            userInfo.bundleId = remoteValue
        }
        remoteValue = remoteConfig.userId
        if (remoteValue != null) {
            userInfo.userId = remoteValue
        }
        remoteValue = remoteConfig.deviceId
        if (remoteValue != null) {
            userInfo.deviceId = remoteValue
        }
        // Remote keyword, excluded and blocked sets are added to the existing sets, which are
        // created on first use, never replaced.
        var remoteValues = remoteConfig.keywords
        if (remoteValues != null) {
            if (userInfo.keywords == null) {
                userInfo.keywords = HashSet()
            }
            userInfo.keywords?.addAll(remoteValues)
        }
        remoteValues = remoteConfig.excluded
        if (remoteValues != null) {
            if (userInfo.excluded == null) {
                userInfo.excluded = HashSet()
            }
            userInfo.excluded?.addAll(remoteValues)
        }
        remoteValues = remoteConfig.blocked
        if (remoteValues != null) {
            if (userInfo.blocked == null) {
                userInfo.blocked = HashSet()
            }
            userInfo.blocked?.addAll(remoteValues)
        }
        // The endpoint is resolved only when neither a host nor an endpoint was set, remotely or
        // before.
        if (userInfo.host == null && userInfo.endpoint == null)
            userInfo.resolveEndpoint()

        val adSettings = ServiceLocator.adSettings
        // State is taken from the config only while it equals 4; test mode then also ORs in 8.
        if (adSettings.state == 4) {
            adSettings.state = remoteConfig.adState
            if (ServiceLocator.isTestMode()) {
                adSettings.state = adSettings.state or 8
            }
        }
        // Only ratios from 0 to 100 apply. For example, 25 gives rate 1 - 0.25 = 0.75. Values out
        // of range leave rate unchanged.
        value = remoteConfig.adFreeRatio
        if (value in 0..100) {
            adSettings.rate = 1f - value / 100f
        }

        // The country is stored only when a configOverride object exists.
        remoteValue = remoteConfig.country
        if (remoteValue != null) {
            val override = adSettings.configOverride
            if (override != null) {
                override.country = remoteValue
            }
        }

        // Committed once after every adSettings change above.
        adSettings.commit()

        val location = ServiceLocator.location
        val context = ServiceLocator.contextService.context
        location.setup(context)
        // Reverse-geocodes the targeting location into a country code; no location, no result or
        // any exception gives null.
        val country = try {
            CAS.targetingOptions.location?.let {
                @Suppress("DEPRECATION") val results =
                    Geocoder(context).getFromLocation(it.latitude, it.longitude, 1)
                results?.getOrNull(0)?.countryCode
            }
        } catch (ignored: Throwable) {
            null
        }
        // Country priority is the geocoder (source 1), then remoteConfig.source (source 2), then
        // an existing countryCode, then the SIM or network country (source 1).
        if (country != null) {
            location.countryCode = country
            location.countrySource = 1
        } else {
            val remoteCountry = remoteConfig.source
            if (remoteCountry != null) {
                location.countryCode = remoteCountry
                location.countrySource = 2
            } else if (location.countryCode == null) {
                // Country from SIM card, or from the network when the phone is not CDMA
                val deviceCountry: String? = try {
                    val manager =
                        context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
                    if (manager != null) {
                        val simCountry = manager.simCountryIso
                        // Only two-letter codes are accepted. The network country is skipped on
                        // CDMA phones, and either value is upper-cased with the default locale.
                        if (simCountry != null && simCountry.length == 2) {
                            simCountry.uppercase(Locale.getDefault())
                        } else if (manager.phoneType != TelephonyManager.PHONE_TYPE_CDMA) {
                            val networkCountry = manager.networkCountryIso
                            if (networkCountry != null && networkCountry.length == 2)
                                networkCountry.uppercase(Locale.getDefault())
                            else
                                null
                        } else {
                            null
                        }
                    } else {
                        null
                    }
                } catch (ignored: Throwable) {
                    null
                }
                // Can store null when no device country was found; countrySource is then left
                // unchanged.
                location.countryCode = deviceCountry
                if (deviceCountry != null) {
                    location.countrySource = 1
                }
            }
        }

        val countryCode = location.countryCode
        // Converts the two-letter code to three letters, for example "DE" to "DEU"; isO3Country
        // throws for codes it has no data for, and that yields null.
        val code3: String? = if (countryCode.isNullOrEmpty()) null else {
            try {
                Locale("en", countryCode).isO3Country
            } catch (e: Throwable) {
                LogUtils.logWithStack(
                    e,
                    StringBuilder("\n"),
                    StringBuilder("LocationService: Convert Country ISO code 2 to 3"),
                    Log.ERROR,
                    "CAS.AI"
                )
                null
            }
        }
        // Fallback order is the converted code, then the remote iso3Country, then the previous
        // value, then the device locale's country.
        location.iso3Country = code3
            ?: remoteConfig.iso3Country
            ?: location.iso3Country
            ?: kotlin.runCatching {
                @Suppress("DEPRECATION")
                context.resources.configuration.locale?.isO3Country
            }.getOrNull()

        val privacy = ServiceLocator.privacy
        val privacyPolicy = remoteConfig.privacyPolicy
        if (privacyPolicy != null) {
            if (CAS.settings.debugMode) {
                Log.println(
                    Log.DEBUG,
                    "CAS.AI",
                    "Consent Flow: Server apply privacy policy: $privacyPolicy"
                )
            }
            privacy.policy = privacyPolicy
        }
        val consentFlags = remoteConfig.consentFlags
        // Bit 1 allows setting the GDPR state and bit 2 picks 1 over 2, only while the state is
        // still 0. For example, flags 3 gives 1 and flags 1 gives 2. Bits 4 and 8 do the same for
        // CCPA, so flags 12 gives ccpaState 1.
        if (privacy.gdprState == 0 && (consentFlags and 1) == 1) {
            privacy.gdprState = if ((consentFlags and 2) == 2) 1 else 2
        }
        if (privacy.ccpaState == 0 && (consentFlags and 4) == 4) {
            privacy.ccpaState = if ((consentFlags and 8) == 8) 1 else 2
        }
        // Applying a config always ends in run unless an error returned earlier.
        run()
    }

    /**
     * A non-null error fails initRequest every time, even when the message repeats. A repeated
     * message then stops before notifying. A new message makes the consent manager update with the
     * flow's dismiss listener.
     */
    fun setInitError(error: AdError?, message: String?) {
        if (error != null) {
            initRequest.onFailure(error)
        }
        if (message != null && initError == message) return
        initError = message
        if (message != null) {
            ServiceLocator.consentManager.apply {
                update(0, flow?.dismissListener)
            }
        }
        if (initListeners == null) return
        // The listener list and initError are read when the posted block runs, not when it is
        // posted.
        CASHandler.main {
            val listeners = initListeners
            if (listeners != null) {
                val errorMessage = initError
                val adMediationManager: MediationManager = mediationManager
                    ?: CasMediationManager(casId)
                val remoteSource = remoteConfig.source
                val privacy = ServiceLocator.privacy
                val consentManager = ServiceLocator.consentManager
                // Set when GDPR is not in state 1, consent status is 3 or lower, and either the
                // policy is "ccpa" or GDPR applies.
                val locationRequired = privacy.gdprState != 1 &&
                    consentManager.status <= 3 &&
                    (privacy.policy == "ccpa" || privacy.isAppliesGDPR())
                // An error message forces option 10; otherwise the consent status is passed.
                val options = if (message != null) 10 else consentManager.status
                val config = InitialConfiguration(
                    errorMessage,
                    adMediationManager,
                    remoteSource,
                    locationRequired,
                    options
                )
                for (listener in listeners) {
                    // Each listener is wrapped so one throwing listener does not stop the rest.
                    try {
                        listener.onCASInitialized(config)
                    } catch (e: Throwable) {
                        LogUtils.logWithStack(
                            e,
                            StringBuilder("\n"),
                            StringBuilder().append(getLogTag()).append(": Init listener"),
                            Log.ERROR,
                            "CAS.AI"
                        )
                    }
                }
                // Listeners stay registered after an error so the next notification reaches them
                // again.
                if (config.error == null) {
                    initListeners = null
                }
            }
        }
    }

    /**
     * && binds tighter than ||, so the request fails when init is required but not done, when the
     * format index is beyond the array, or when the config has no sources. Units are created
     * lazily and cached. A null result reports error 10 and leaves the slot empty, so the next
     * request tries again.
     */
    fun prepareUnit(request: MediationAdUnitRequest, requireInit: Boolean): AdFormatUnit? {
        val index = request.format.value
        if (requireInit && !isInitialized() || formatUnits.size <= index || remoteConfig.sources.isEmpty()) {
            request.onFailure(AdError.NOT_INITIALIZED)
            return null
        }
        var formatUnit = formatUnits[request.format.value]
        if (formatUnit == null) {
            formatUnit = UnitFactory.createFormatUnit(
                request.format,
                casId,
                remoteConfig,
                remoteConfig.weights[request.format.value]
            )
            formatUnits[request.format.value] = formatUnit
        }
        if (formatUnit == null) {
            request.onFailure(
                AdError(
                    10,
                    "CAS Id '$casId' has no configuration for the ${request.format.label} Ad format. Please contact our manager."
                )
            )
        }
        return formatUnit
    }

    fun removeInfo(index: Int, data: MediationInfo) {
        synchronized(lock) {
            // No-op when that format has no info list.
            formatInfos[index]?.remove(data)
        }
    }

    fun onUnitError(
        format: AdFormat,
        errorCode: Int,
        error: AdError?,
        info: MediationInfo?,
        network: String?
    ) {
        // Codes 1 and 5 disable every unit whose sourceName is the same String reference (===) as
        // the network or the info's net. They also remove the unit from its group.
        CASHandler.selft {
            if (errorCode == 1 || errorCode == 5) {
                val refNet = network ?: info?.net
                if (refNet != null) {
                    val unit = formatUnits[format.value]
                    if (unit != null) {
                        for (group in unit.groups) {
                            for (index in 0 until group.count()) {
                                val item = group.getUnit(index)
                                if (item.sourceName === refNet) {
                                    item.disable()
                                    item.applyError(error)
                                    unit.removeUnit(item, group)
                                    Log.w("CAS.AI", "${item.getLogTag()}: Unit disabled as invalid")
                                }
                            }
                        }
                    }
                }
            }
            // Codes 1 and 3 on a "Core" info also drop that info from formatInfos.
            if (info != null &&
                info.label == "Core" &&
                (errorCode == 1 || errorCode == 3)
            ) {
                removeInfo(format.value, info)
                Log.w("CAS.AI", "${getLogTag()}: ${info.identifier} configuration disabled as invalid")
            }
        }
    }
}
