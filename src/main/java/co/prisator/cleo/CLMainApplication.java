/*
 * Configures the app by filling the base application's fields in onCreate, mostly from string
 * resources, before handing over to the inherited startup. It installs CLFlowManager for flow
 * decisions and reads the push token from the push library. The remaining hooks get empty or null
 * results, since contacts, test videos, walkthroughs and masks are not provided.
 */
package co.prisator.cleo;

import android.graphics.Bitmap;
import android.util.Pair;

import co.prisator.marcopolo.MainApplication;
import co.prisator.marcopolo.backend.video.LocalVideo;
import co.prisator.marcopolo.backend.video.VideoQualityProfile;
import co.prisator.marcopolo.frontend.activities.WalkthroughActivity;

import com.arellomobile.android.push.PushManager;

public class CLMainApplication extends MainApplication {

    @Override
    public String getPushToken() {
        return PushManager.getPushToken(getApplicationContext());
    }

    @Override
    public void onCreate() {
        _isDebuggable = false;
        _buildNumber = "null";
        if (_buildNumber.equals("null")) {
            _buildNumber = null;
        }
        // These three tokens are left null rather than read from resources.
        _mixpanelToken = null;
        _mixpanelWebToken = null;
        _mixpanelVideosToken = null;
        _logentriesToken = getString(R.string.config_logentries_token);

        _flurryToken = getString(R.string.config_flurry_token);
        _installUrl = getString(R.string.config_install_url);
        _parseID = getString(R.string.config_parse_id);
        _parseKey = getString(R.string.config_parse_key);
        _supportEmailAddress = getString(R.string.config_support_email_address);
        _supportEmailSubject = getString(R.string.config_support_email_subject);
        _newFeatureEmailAddress = getString(R.string.config_new_feature_email_address);
        _newFeatureEmailSubject = getString(R.string.config_new_feature_email_subject);
        _videoDiagnosticApi = getString(R.string.config_diagnostic_api);
        _userMixpanelLink = getString(R.string.config_user_mixpanel_link);
        _logentriesLink = getString(R.string.config_logentries_link);

        _gcmID = getString(R.string.gcm_id);
        _appType = getString(R.string.config_app_type);
        _appName = getString(R.string.app_name);
        _apiURL = getString(R.string.config_api_url);
        _fbAppID = getString(R.string.config_fb_app_id);
        // The cache limit resource must hold a decimal long, or parseLong throws
        // NumberFormatException during startup.
        _videoCacheLimitBytes = Long.parseLong(getString(R.string.config_video_cache_limit_bytes));
        _videoProfile = VideoQualityProfile.CURRENT_CLEO;
        _targetPreviewDimensions = new Pair<>(1280, 720);

        _flowManager = new CLFlowManager();

        // Called last, so every field above is already set when the inherited startup runs.
        super.onCreate();
    }

    /**
     * Left empty, so no contacts service is started.
     */
    @Override
    protected void runContactsService() {
    }

    @Override
    public LocalVideo[] getTestBotVideos() {
        return new LocalVideo[0];
    }

    @Override
    public WalkthroughActivity.Walkthrough[]  getWalkthroughs() {
        return new WalkthroughActivity.Walkthrough[0];
    }

    /**
     * Returns null instead of an empty array; CLFlowManager also reports masks as unsupported.
     */
    @Override
    protected Bitmap[] loadMasks() {
        return null;
    }

    @Override
    public String getMaskName(int maskId) {
        return null;
    }

    @Override
    public String getVersionsObjectName() {
        // Fixed name of this app's versions object.
        return "CLEO_ANDROID_VERSIONS";
    }

    @Override
    public String getProductionPackage() {
        // Package name treated as the production build.
        return "co.prisator.cleo";
    }

}
