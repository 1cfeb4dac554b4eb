package co.dravatra.player.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import co.dravatra.player.android.services.ConnectivityService;
import co.dravatra.player.android.services.KonamiCodeService;
import co.dravatra.player.android.utils.NetworkStateListener;
import co.dravatra.player.android.utils.NetworkUtils;
import co.dravatra.player.android.utils.SystemPropertiesUtils;

import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

/**
 * Hosts the player page full screen. The connectivity check decides when the page is loaded, and a
 * key sequence opens a dialog to change the player URL.
 */
public class WebViewActivity extends FullScreenActivity implements 
        KonamiCodeService.KonamiCodeListener, 
        ConnectivityService.ConnectivityListener,
        NetworkStateListener.NetworkStateCallback {
    
    // Logging tag for this activity
    private static final String TAG = "WebViewActivity";
    
    // Delay before starting connectivity checks
    private static final int CONNECTIVITY_CHECK_DELAY_MS = 5000;
    
    // Security: Trusted domain validation
    private static final Set<String> TRUSTED_DOMAINS;
    private static final String TRUSTED_DOMAIN_SUFFIX = ".mysignage.co";
    
    static {
        // Hardcoded trusted domains - only these URLs are navigated to and get JavaScript bridge access
        // The set is private and never changed after this block, so it acts as a fixed list.
        TRUSTED_DOMAINS = new HashSet<>(Arrays.asList(
            "d.dravatra.co",
            "d.stage.dravatra.co",
            "d.mysignage.co",
            "localhost"
        ));
    }
    
    protected Activity activity = this;
    private WebView webView;
    private TextView versionLabel;
    private TextView connectionStatusLabel;
    private View statusContainer;
    public KProgressHUD hud;
    private long backPressed;
    // Main-thread handler for the delayed connectivity check, cleared in onDestroy
    private final Handler handler = new Handler(Looper.getMainLooper());
    
    // Konami Code Service for easter egg functionality
    private final KonamiCodeService konamiCodeService = new KonamiCodeService();
    
    // Connectivity service
    private ConnectivityService connectivityService;
    
    // Network state listener
    private NetworkStateListener networkStateListener;
    
    // Player URL, can be overridden via the URL override dialog
    private String playerUrl = null;
    
    // Security: Track if JavaScript bridge has been added to prevent duplicate additions
    private boolean bridgeAdded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        webView = findViewById(R.id.webView);
        versionLabel = findViewById(R.id.versionLabel);
        connectionStatusLabel = findViewById(R.id.connectionStatusLabel);
        statusContainer = findViewById(R.id.statusContainer);
        
        // Initialize konami code service
        konamiCodeService.setListener(this);

        // Initialize connectivity service
        connectivityService = new ConnectivityService(this);
        connectivityService.setListener(this);

        // Set default URL
        playerUrl = getString(R.string.PLAYER_URL);
        
        // Setup network state listener
        setupNetworkMonitoring();
        
        // Update version and IP label
        updateVersionAndIpLabel();

        initViews();
    }

    /**
     * Updates the version and IP label display
     */
    private void updateVersionAndIpLabel() {
        String version = SystemPropertiesUtils.getAppVersion(this);
        String ip = NetworkUtils.getIPAddress();
        String labelText = "Version: " + version + "\nIP: " + ip;
        versionLabel.setText(labelText);
        
        // Log the current IP address for debugging
        Log.d(TAG, "Updated IP address: " + ip);
    }

    /**
     * Setup network state monitoring to capture IP address when available
     */
    private void setupNetworkMonitoring() {
        networkStateListener = new NetworkStateListener(this);
        networkStateListener.setCallback(this);
        networkStateListener.startMonitoring();
    }

    private void initViews() {
        // Enable WebView debugging based on build type (debug builds have debuggable flag)
        boolean isDebugBuild = (getApplicationInfo().flags &  ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        WebView.setWebContentsDebuggingEnabled(isDebugBuild);
        // Keep the screen on by default
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Show the loading spinner
        showLoadingSpinner(activity);
        
        // Setup WebView
        setupWebView();
        
        // Start connectivity check after a delay
        handler.postDelayed(() -> {
            // playerUrl is read when the delayed task runs, not when it is posted. A URL saved in
            // the override dialog within the first 5000 ms is therefore used here as well.
            connectivityService.checkConnectivity(playerUrl);
        }, CONNECTIVITY_CHECK_DELAY_MS);
    }
    
    private void setupWebView() {
        webView.setWebViewClient(new PlayerWebViewClient());

        WebSettings webSettings = webView.getSettings();
        
        // Enable JavaScript and DOM storage for the web content
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        
        // Set cache mode
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        
        // Ensure text is not scaled based on accessibility settings
        webSettings.setTextZoom(100);
        // This lets signage media play without a touch, since nobody is expected to interact with
        // the screen.
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        // File and content URLs cannot be loaded by the page.
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowContentAccess(false);

        // Set the default URL zoom to 100%
        webView.setInitialScale(100);
        
        // Add custom User-Agent suffix
        String defaultUserAgent = webSettings.getUserAgentString();
        String appName = SystemPropertiesUtils.getAppName(this);
        String appVersion = SystemPropertiesUtils.getAppVersion(this);
        String customUserAgent = defaultUserAgent + " " + appName + "Player/" + appVersion;
        Log.d(TAG, "Custom UserAgent: " + customUserAgent);
        
        // Append device serial to User-Agent
        String deviceSerial = SystemPropertiesUtils.getSerialNumber();
        // An empty serial leaves the Device part out. Otherwise the agent ends with
        // "<appName>Player/<version> <appName>Device/<serial>".
        if (!deviceSerial.isEmpty()) {
            customUserAgent += " " + appName + "Device/" + deviceSerial;
        }
        
        webSettings.setUserAgentString(customUserAgent);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Process key event for konami code detection
        if (konamiCodeService.processKeyEvent(event.getKeyCode(), event.getAction())) {
            // A key consumed by the sequence detector is not passed on to the WebView or the
            // system.
            return true;
        }
        
        // Let the system handle other key events
        return super.dispatchKeyEvent(event);
    }
    
    // KonamiCodeService.KonamiCodeListener implementation
    @Override
    public void onKonamiCodeDetected() {
        showUrlOverrideDialog();
    }
    
    // ConnectivityService.ConnectivityListener implementation
    @Override
    public void onStatusUpdate(String status) {
        showConnectionStatus(status);
    }
    
    /**
     * This is the only path that loads the player page. Until the service reports success, the
     * WebView stays unloaded behind the spinner.
     */
    @Override
    public void onConnectionSuccess() {
        // Hide the spinner
        hideLoadingSpinner();
        // Load the URL in the WebView
        loadWebViewUrl();
    }
    
    /**
     * A failure only logs. The spinner stays up, and status text comes through onStatusUpdate.
     */
    @Override
    public void onConnectionFailed(String error) {
        // Log the error for debugging purposes
        Log.e(TAG, "Connection failed: " + error);
    }
    
    // NetworkStateListener.NetworkStateCallback implementation
    @Override
    public void onNetworkAvailable(Network network) {
        Log.d(TAG, "NetworkStateListener: Network available - " + network);
    }
    
    @Override
    public void onNetworkCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        Log.d(TAG, "NetworkStateListener: Network capabilities changed - " + network);
    }
    
    @Override
    public void onNetworkLost(Network network) {
        Log.d(TAG, "NetworkStateListener: Network lost - " + network);
    }
    
    @Override
    public void onUpdateIpAddress() {
        Log.d(TAG, "NetworkStateListener: Updating IP address");
        // The label is refreshed whenever the monitor reports a new address, so the IP shown
        // follows network changes.
        updateVersionAndIpLabel();
    }
    
    /**
     * Show dialog to override the player URL
     */
    private void showUrlOverrideDialog() {
        // Create an EditText for the dialog
        EditText urlInput = new EditText(this);
        urlInput.setText(playerUrl); // Pre-fill with current URL
        urlInput.setSelection(urlInput.getText().length()); // Move cursor to end
        
        // Add padding around the EditText
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        urlInput.setPadding(padding, padding, padding, padding);
        
        // Create the dialog
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle(getString(R.string.URL_OVERRIDE_TITLE))
            .setMessage(getString(R.string.URL_OVERRIDE_MESSAGE))
            .setView(urlInput)
            .setPositiveButton(getString(R.string.SAVE), (dialogInterface, which) -> {
                String newUrl = urlInput.getText().toString().trim();
                // Blank or whitespace-only input leaves the current URL in place and starts no new
                // check.
                if (!newUrl.isEmpty()) {
                    playerUrl = newUrl;
                    // Show spinner again for new URL check
                    showLoadingSpinner(activity);
                    // Re-run connectivity check with new URL
                    connectivityService.checkConnectivity(playerUrl);
                }
            })
            .setNegativeButton(getString(R.string.CANCEL), null)
            .create();
            
        // Touching outside does not close the dialog. Save or Cancel must be chosen.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
    
    private void showConnectionStatus(String status) {
        connectionStatusLabel.setText(status);
        connectionStatusLabel.setVisibility(View.VISIBLE);
    }

    
    private void hideConnectionStatus() {
        connectionStatusLabel.setVisibility(View.GONE);
    }
    
    private void hideVersionLabel() {
        versionLabel.setVisibility(View.GONE);
    }
    
    private void hideStatusContainer() {
        statusContainer.setVisibility(View.GONE);
    }

    private void loadWebViewUrl() {
        // Generate random number for cache busting
        Random random = new Random();
        int randomValue = random.nextInt(100000);
        
        // Get the current playerUrl and add the random parameter 'v'
        Uri.Builder uriBuilder = Uri.parse(playerUrl).buildUpon();
        // appendQueryParameter keeps any query already in playerUrl and encodes the new value.
        uriBuilder.appendQueryParameter("v", String.valueOf(randomValue));

        // Get the device serial and add it to the URL
        String deviceSerial = SystemPropertiesUtils.getSerialNumber();
        // An empty serial adds no device_serial parameter, matching the User-Agent rule in
        // setupWebView.
        if (!deviceSerial.isEmpty()) {
            uriBuilder.appendQueryParameter("device_serial", deviceSerial);
        }
        String cacheBustUrl = uriBuilder.build().toString();
        
        // Log the URL being loaded for debugging
        Log.d(TAG, "Loading URL: " + cacheBustUrl);
        webView.setVisibility(View.VISIBLE);
        
        // Security: the bridge is registered before a trusted page loads, so that page can use it,
        // and removed before any other page loads
        if (isTrustedUrl(cacheBustUrl)) {
            addJavascriptBridgeIfNeeded();
        } else {
            webView.removeJavascriptInterface(DravatraBridge.BRIDGE_NAME);
            bridgeAdded = false;
        }

        // Load the modified URL
        webView.loadUrl(cacheBustUrl);
    }

    public void showLoadingSpinner(Context context) {
        // Dismiss the existing spinner if one is showing
        if (hud != null && hud.isShowing()) {
            hud.dismiss();
        }

        hud = KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .show();
        // The spinner cannot be dismissed by the user. Only hideLoadingSpinner or a new spinner
        // removes it.
        hud.setCancellable(false);
    }

    public void hideLoadingSpinner() {
        if (hud != null && hud.isShowing()) {
            hud.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        // Ignore back button on Amazon Signage Stick devices
        if (SystemPropertiesUtils.isAmazonSignageStick()) {
            return;
        }
        
        // A second press within 2000 ms of the last one goes to the default back handling.
        // backPressed starts at 0, so the first press always shows the toast.
        if (backPressed + 2000 > System.currentTimeMillis()) {
            super.onBackPressed();
            return;
        }
        Toast.makeText(getBaseContext(), getString(R.string.PRESS_ONCE_AGAIN), Toast.LENGTH_SHORT).show();
        backPressed = System.currentTimeMillis();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        hideLoadingSpinner();
        // Clean up connectivity service
        if (connectivityService != null) {
            connectivityService.cleanup();
        }
        // Clean up network state listener
        if (networkStateListener != null) {
            networkStateListener.stopMonitoring();
        }
    }
    
    /**
     * Security: Validates if a URL is from a trusted domain.
     * Only trusted URLs are navigated to and receive JavaScript bridge access.
     */
    private boolean isTrustedUrl(String url) {
        // A null or empty URL is never trusted.
        if (url == null || url.isEmpty()) {
            return false;
        }
        
        try {
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            
            if (host == null) {
                return false;
            }
            
            // Hosts are compared in lower case so that the match ignores case. Locale.ROOT keeps
            // the device locale's case rules from changing letters, such as the Turkish dotted i.
            host = host.toLowerCase(Locale.ROOT);
            
            // Check exact match against hardcoded trusted domains
            if (TRUSTED_DOMAINS.contains(host)) {
                return true;
            }
            
            // Check for trusted domain suffixes (*.mysignage.co)
            if (host.endsWith(TRUSTED_DOMAIN_SUFFIX)) {
                return true;
            }
            
            return false;
        } catch (Exception e) {
            Log.e(TAG, "Failed to parse URL for trust validation: " + url, e);
            return false;
        }
    }
    
    /**
     * Security: Adds JavaScript bridge to WebView only if not already added
     */
    private void addJavascriptBridgeIfNeeded() {
        // The flag keeps the interface from being registered again before each trusted page load
        // and each time one finishes loading. loadWebViewUrl resets it when it removes the
        // interface before an untrusted page.
        if (!bridgeAdded) {
            // Add JavaScript bridge for native app-to-JavaScript communication
            webView.addJavascriptInterface(new DravatraBridge(this), DravatraBridge.BRIDGE_NAME);
            bridgeAdded = true;
            Log.d(TAG, "JavaScript bridge added after origin validation");
        }
    }

    private class PlayerWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Ensure links will be loaded into this WebView
            // Security: Validate URL before loading to prevent navigation to untrusted sites
            if (isTrustedUrl(url)) {
                addJavascriptBridgeIfNeeded();
                view.loadUrl(url);
            } else {
                Log.w(TAG, "Blocked navigation to untrusted URL: " + url);
            }
            // Returning true always stops the WebView from navigating by itself. Trusted URLs are
            // reloaded through loadUrl, and untrusted ones are dropped with only a log entry.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Security: Add JavaScript bridge only if URL is trusted
            if (isTrustedUrl(url)) {
                addJavascriptBridgeIfNeeded();
            }
            // Hide the spinner
            hideLoadingSpinner();
            // Hide the entire status container
            hideStatusContainer();
        }

        @Override
        public void onPageStarted(final WebView view, String url, final Bitmap icon) {
            super.onPageStarted(view, url, icon);
        }
    }
}
