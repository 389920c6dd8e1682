/*
 * Manages one peer connection for a single user, built from the shared factory and config when the
 * client is constructed. exchangeRemoteSDP creates a local offer, sends it through
 * RongMediaSignalClient, and applies the returned answer after preferCodec rewrites its video
 * lines; the outcome goes to an ExchangeSDPCallBack. PCObserver forwards connection events to
 * RongRTCConnectionEvents, maps remote track ids to stream labels, and starts a once-per-second
 * stats poll on a background HandlerThread. The client's lock guards mRongRTCConnection, and
 * close() stops polling, disposes the connection and notifies the events listener.
 */
package cn.rongcloud.rtc.media;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.rtc.CenterManager;
import cn.rongcloud.rtc.RTCErrorCode;
import cn.rongcloud.rtc.RongRTCConfig;
import cn.rongcloud.rtc.core.DataChannel;
import cn.rongcloud.rtc.core.IceCandidate;
import cn.rongcloud.rtc.core.Logging;
import cn.rongcloud.rtc.core.MediaConstraints;
import cn.rongcloud.rtc.core.MediaStream;
import cn.rongcloud.rtc.core.RongRTCConnection;
import cn.rongcloud.rtc.core.RongRTCConnectionFactory;
import cn.rongcloud.rtc.core.RtpReceiver;
import cn.rongcloud.rtc.core.SessionDescription;
import cn.rongcloud.rtc.core.StatsObserver;
import cn.rongcloud.rtc.core.StatsReport;
import cn.rongcloud.rtc.core.VideoRenderer;
import cn.rongcloud.rtc.core.VideoTrack;
import cn.rongcloud.rtc.engine.connection.RongRTCConnectionEvents;
import cn.rongcloud.rtc.engine.report.StatusReportParser;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.stream.MediaType;
import cn.rongcloud.rtc.stream.local.RongRTCLocalSourceManager;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.ReportUtil;
import cn.rongcloud.rtc.utils.RongRTCUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 媒体管理Connection，主要管理peerConnection */
public class RongRTCConnectionClient {
  private static final String TAG = "RongRTCConnectionClient";
  private static final long ICE_CONNECT_PERIOD = 10 * 1000;
  /**
   * Key of the optional peer-connection constraint, which createRongRTCConnectionInternal sets to
   * "false".
   */
  private static final String DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT = "DtlsSrtpKeyAgreement";

  public long streamtype;
  // trackId 到用户 id 的映射，用于区分不同用户所对应的 trackId
  public HashMap<String, String> userIdTrackIdMap = new HashMap<String, String>();
  /**
   * Created before the connection because the factory receives it when the connection is built.
   */
  private final PCObserver pcObserver;
  SessionDescription localSdp; // either offer or answer SDP
  private OfferStatus offerStatus = OfferStatus.DONE;
  /**
   * Label suffix that onRemoveStream replaces with "ScreenSharing".
   */
  private String VIDEO_TYPE_SCREEN = "_screen";

  /**
   * Rebuilt by getSdpMediaConstraints on each offer rather than reused.
   */
  private MediaConstraints sdpMediaConstraints;
  /**
   * Set to false when the connection is built and to true each time createOffer runs.
   */
  private boolean isInitiator;

  /**
   * Null if creation was skipped or after closeInternal disposes it; the synchronized blocks check
   * it before use.
   */
  RongRTCConnection mRongRTCConnection;
  private RongRTCConfig rongRTCConfig;
  /**
   * True only while closeInternal runs. A re-entrant call on the same thread during dispose or the
   * closed callback sees it and is refused.
   */
  private boolean isClosing = false;
  /**
   * Replaced with an empty list on each connection build; drainCandidates empties it and sets it
   * to null.
   */
  private LinkedList<IceCandidate> queuedRemoteCandidates;
  private RongRTCConnectionEvents events;
  /**
   * Tells getStats whether mReport is already scheduled, so only one polling loop runs at a time.
   */
  private boolean isReporting;
  /**
   * When true, connection creation, offers, remote SDP, stats polling and error reports are
   * skipped.
   */
  private boolean isError;
  public String userID;
  private RongRTCConnectionFactory factory;
  private Timer IceTimer = null;
  private int IceConnectTimes = 0;

  enum OfferStatus {
    SENDING,
    DONE
  }

  public int getPublishedStreamSize() {
    synchronized (this) {
      // Reports 0 when no connection exists.
      return mRongRTCConnection != null ? mRongRTCConnection.getStreamSize() : 0;
    }
  }
  /** SDP 交换结果回调 */
  public interface ExchangeSDPCallBack {
    void onSuccess(List<MediaResourceInfo> mediaInfoList);

    void onFailed(RTCErrorCode code);
  }

  /**
   * Created by getStats on reportThread's looper; runs mReport and the stats parsing.
   */
  Handler reportHandler;
  /**
   * Started lazily by the first getStats call; closeInternal quits its looper.
   */
  private HandlerThread reportThread;

  /**
   * 一个RongRTCConnectionClieng就是一个用户的webrtc connection， 部分事件利用event回调给上层。
   *
   * @param events RongRTCConnection的回调
   */
  public RongRTCConnectionClient(String userID, RongRTCConnectionEvents events) {
    this.pcObserver = new PCObserver();
    this.userID = userID;
    this.events = events;
    // If the factory is null here, no connection is built and mRongRTCConnection stays null, so
    // later calls return false or report errors.
    factory = RongRTCLocalSourceManager.getInstance().getFactory();
    rongRTCConfig = RongRTCLocalSourceManager.getInstance().getRongRTCConfig();
    createRongRTCConnectionInternal();
  }

  /** 创建RongRTCConnection */
  private void createRongRTCConnectionInternal() {
    // sdk初始化未结束前，不允许创建RongRTCConection
    if (factory == null || isError) {
      FinLog.e(TAG, "RongRTCConnectionFactory is not created");
      return;
    }
    FinLog.d(TAG, "Create RongRTC connection.");

    // Resets the candidate queue for the new connection.
    queuedRemoteCandidates = new LinkedList<IceCandidate>();

    MediaConstraints pcConstraints = new MediaConstraints();
    pcConstraints.optional.add(
        new MediaConstraints.KeyValuePair(DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT, "false"));

    FinLog.d(TAG, "DTLS_SRTP_KEY_AGREEMENT_CONSTRAINT= false");
    // The ICE server list is empty, so no STUN or TURN servers are configured for gathering.
    ArrayList<RongRTCConnection.IceServer> iceServers =
        new ArrayList<RongRTCConnection.IceServer>();
    RongRTCConnection.RTCConfiguration rtcConfig =
        new RongRTCConnection.RTCConfiguration(iceServers);
    // TCP candidates are allowed, all media share one transport, RTCP must be multiplexed, and
    // gathering keeps running instead of stopping after the first pass.
    rtcConfig.tcpCandidatePolicy = RongRTCConnection.TcpCandidatePolicy.ENABLED;
    rtcConfig.bundlePolicy = RongRTCConnection.BundlePolicy.MAXBUNDLE;
    rtcConfig.rtcpMuxPolicy = RongRTCConnection.RtcpMuxPolicy.REQUIRE;
    rtcConfig.continualGatheringPolicy =
        RongRTCConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
    // Use ECDSA encryption.
    rtcConfig.keyType = RongRTCConnection.KeyType.ECDSA;
    // No external encryption, matching setExternalEncrypt(false) below.
    rtcConfig.externalEncryptType = RongRTCConnection.ExternalEncryptType.ExternalEncryptNone;
    // Assigned under the client lock so code synchronized on the client sees the new connection.
    synchronized (this) {
      mRongRTCConnection = factory.createRongRTCConnection(rtcConfig, pcConstraints, pcObserver);
      FinLog.d(TAG, "RongRTC connection created." + mRongRTCConnection);
    }
    isInitiator = false;
    factory.setExternalEncrypt(false);
    // Enable native tracing to logcat.
    Logging.enableTracing("logcat:", EnumSet.of(Logging.TraceLevel.TRACE_DEFAULT));
  }

  /**
   * Runs the full offer/answer exchange without an ICE restart.
   */
  public void exchangeRemoteSDP(ExchangeSDPCallBack exchangeSDPCallBack) {
    FinLog.i(TAG, "exchangeRemoteSDP()");
    createOffer(false, exchangeSDPCallBack);
  }

  /**
   * When restartIce is true, the offer carries IceRestart=true and each step is reported under
   * "resetICE".
   */
  public void exchangeRemoteSDP(boolean restartIce, ExchangeSDPCallBack exchangeSDPCallBack) {
    FinLog.i(TAG, "exchangeRemoteSDP() restartIce = true" );
    createOffer(restartIce, exchangeSDPCallBack);
  }

  /**
   * 创建本地offer
   */
  private void createOffer(final boolean restartIce, final ExchangeSDPCallBack exchangeSDPCallBack) {
    // The resetICE reports are sent only for ICE restarts.
    if (restartIce) {
      ReportUtil.libReport("resetICE", "-T", "");
    }
    // Resolves to the public createOffer overload that takes a local SDP listener.
    createOffer(
        restartIce,
        new RongRTCLocalSdpObserver.SdpLocalSetListener() {
          @Override
          public void onLocalSdpSetSuccess(final SessionDescription localSdp) {
            if (restartIce) {
              ReportUtil.libReport("resetICE", "-O", "onLocalSdpSetSuccess");
            }
            FinLog.i(TAG, "onLocalSdpSetSuccess()" + " localSdp type = " + localSdp.type);
            Log.i(TAG, localSdp.description);
            //得到本地sdp后发送给服务器，获取远端sdp
            RongMediaSignalClient.getInstance()
                .sendSDPOffer(
                    CenterManager.getInstance().getRongRTCRoom(),
                    localSdp,
                    new ExchangeSDPCallback() {
                      @Override
                      public void onSuccess(
                          final SessionDescription remoteSdp, final List<MediaResourceInfo> mediaInfoList) {
                        if (restartIce) {
                          ReportUtil.libReport("resetICE", "-O","sendSDPOffer success");
                        }
                        FinLog.i(TAG, "sendSDPOffer onSuccess()");
                        //将远端sdp设置到自己的PeerConnection
                        setRemoteDescription(
                            remoteSdp,
                            new RongRTCRemoteSdpObserver.SdpSetRemoteListener() {
                              @Override
                              public void onRemoteSdpSetSuccess() {
                                if (restartIce) {
                                  ReportUtil.libReport("resetICE", "-R", "setRemoteDescription", "success");
                                }
                                FinLog.i(TAG, "onRemoteSdpSetSuccess()" +
                                    " remoteSdp type" + remoteSdp.type);
                                Log.i(TAG, remoteSdp.description);
                                // The media info list is passed on only once the remote SDP is in
                                // place.
                                if (exchangeSDPCallBack != null) {
                                  exchangeSDPCallBack.onSuccess(mediaInfoList);
                                }
                              }

                              @Override
                              public void onRemoteSetError(String error) {
                                if (restartIce) {
                                  ReportUtil.libReportE("resetICE", "-E", "setRemoteDescription Failed", error);
                                }
                                FinLog.e(TAG, "setRemoteDescription error: " + error);
                                if (exchangeSDPCallBack != null) {
                                  exchangeSDPCallBack.onFailed(RTCErrorCode.RongRTCCodeSessionDegotiateSetRemoteError);
                                }
                              }
                            });
                      }

                      @Override
                      public void onFailed(RTCErrorCode errorCode) {
                        if (restartIce) {
                          ReportUtil.libReportE("resetICE", "-E", "error", errorCode);
                        }
                        FinLog.e(TAG, "sendSDPOffer onFailed errorCode "+ errorCode);
                        if (exchangeSDPCallBack != null) {
                          exchangeSDPCallBack.onFailed(errorCode);
                        }
                      }
                    });
          }

          @Override
          public void onLocalSetError(String error) {
            if (restartIce) {
              ReportUtil.libReportE("resetICE", "-E","onLocalSetError Failed", error);
            }
            FinLog.e(TAG, "onLocalSetError error: " + error);
            if (exchangeSDPCallBack != null) {
              exchangeSDPCallBack.onFailed(RTCErrorCode.RongRTCCodeSessionDegotiateOfferError);
            }
          }
        });
  }

  /**
   * Returns false when there is no connection. The track count is logged before the lock is taken,
   * so a null stream throws there.
   */
  public boolean addStream(MediaStream mediaStream) {
    Log.i(TAG, "audioTracks.size() = " +mediaStream.audioTracks.size());
    synchronized (this) {
      if (mRongRTCConnection == null) {
        return false;
      }
      mRongRTCConnection.addStream(mediaStream);
    }
    return true;
  }

  /**
   * Returns false when there is no connection, otherwise asks the connection to remove the stream.
   */
  public boolean removeStream(MediaStream mediaStream) {
    synchronized (this) {
      if (mRongRTCConnection == null) {
          return false;
      }
      mRongRTCConnection.removeStream(mediaStream);
    }
    return true;
  }

  /** 关闭connection */
  public synchronized void close() {
    userIdTrackIdMap.clear();
    closeInternal();
  }

  private void closeInternal() {
    synchronized (this) {
      if (!isClosing) {
        isClosing = true;
        if (mRongRTCConnection != null) {
          FinLog.d(TAG, "trying to close RongRTC connetion: " + mRongRTCConnection.getClass().toString());
          // Polling is stopped before dispose: the pending mReport is removed and the report
          // looper is quit.
          if (reportHandler != null) {
            reportHandler.removeCallbacks(mReport);
            reportHandler.getLooper().quit();
            isReporting = false;
          }

          // The connection is disposed and then nulled, so later calls see no connection.
          mRongRTCConnection.dispose();
          mRongRTCConnection = null;
          FinLog.d(TAG, "RongRTC connection closed.");
        }
        // events is cleared after this notice, so a second close notifies nothing.
        if (events != null) {
          events.onRongRTCConnectionClosed(userID);
        }
        events = null;
        isClosing = false;
      }
    }
  }

  /**
   * Called from onAddStream. It starts the report thread once and schedules mReport after 1000 ms
   * unless a loop is already running.
   */
  private void getStats() {
    if (mRongRTCConnection == null || isError) {
      return;
    }
    if (reportThread == null) {
      reportThread = new HandlerThread("reportStats-Thread");
      reportThread.start();
    }
    if (!isReporting) {
      reportHandler = new Handler(reportThread.getLooper());
      reportHandler.postDelayed(mReport, 1000);
      isReporting = true;
    }
  }

  // 每秒获取一次统计数据
  Runnable mReport =
      new Runnable() {
        public void run() {
          // Locks the client, so close() cannot dispose the connection during a poll.
          synchronized (RongRTCConnectionClient.this) {
            if (mRongRTCConnection != null
                && statusReportParser != null
                && StatusReportParser.eventsListener != null) {
              if (!mRongRTCConnection.getStats(statsObserver, null)) {
                FinLog.e(TAG, "getStats() returns false!");
              }
              reportHandler.postDelayed(this, 1000);
            } else {
              reportHandler.removeCallbacks(mReport);
              isReporting = false;
            }
          }
        }
      };

  StatusReportParser statusReportParser = new StatusReportParser();

  /**
   * Posts parsing onto reportHandler so it runs on the report thread. The track map lets the
   * parser attribute each track to a user.
   */
  StatsObserver statsObserver =
      new StatsObserver() {
        @Override
        public void onComplete(final StatsReport[] statsReports) {
          reportHandler.post(
              new Runnable() {
                @Override
                public void run() {
                  statusReportParser.parse(statsReports, userIdTrackIdMap);
                }
              });
        }
      };

  /**
   * Asks the remote side for both audio and video (mandatory) and sets IceRestart to the requested
   * value (optional).
   */
  private MediaConstraints getSdpMediaConstraints(boolean restartIce) {

    sdpMediaConstraints = new MediaConstraints();
    sdpMediaConstraints.mandatory.add(
        new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
    sdpMediaConstraints.mandatory.add(
        new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
    if (restartIce) {
      sdpMediaConstraints.optional.add(new MediaConstraints.KeyValuePair("IceRestart", "true"));
    } else {
      sdpMediaConstraints.optional.add(new MediaConstraints.KeyValuePair("IceRestart", "false"));
    }
    return sdpMediaConstraints;
  }

  /**
   * 生成本地的 sdp offer.
   *
   * @param listener 后台返回的回调
   */
  public void createOffer(boolean restartIce, RongRTCLocalSdpObserver.SdpLocalSetListener listener) {
    synchronized (this) {
      if (mRongRTCConnection == null || isError) {
        listener.onLocalSetError("mRongRTCConnection == null");
        return;
      }
      FinLog.d(TAG, " Create OFFER");
      isInitiator = true;
      if (isClosing) {
        listener.onLocalSetError("isClosing == true");
        return;
      }

      mRongRTCConnection.createOffer(
          new RongRTCLocalSdpObserver(rongRTCConfig, mRongRTCConnection, listener),
          getSdpMediaConstraints(restartIce));
    }
  }

  /**
   * 设置 sdp answer.
   *
   * @param listener 后台返回的回调
   * @param sdp 远端的sdp数据
   */
  public void setRemoteDescription(SessionDescription sdp,
      RongRTCRemoteSdpObserver.SdpSetRemoteListener listener) {
    synchronized (this) {
      // When the connection is missing, in error or closing, the error is reported synchronously
      // on the caller's thread while this lock is held.
      if (mRongRTCConnection == null || isError || isClosing) {
        FinLog.e(TAG, "blinkConnection == null，放弃本次设置");
        listener.onRemoteSetError("mRongRTCConnection == null");
        return;
      }
      // True when no remote description is set yet; preferCodec then adds a start bitrate.
      boolean isFirstSetRemoteSdp = mRongRTCConnection.getRemoteDescription() == null;
      //修改sdp值
      String newSdp =
          preferCodec(
              rongRTCConfig,
              sdp.description,
              rongRTCConfig.getConnectionCodecs(),
              false, isFirstSetRemoteSdp);
      sdp = new SessionDescription(sdp.type, newSdp);
      if (!isClosing) {
        mRongRTCConnection.setRemoteDescription(
            new RongRTCRemoteSdpObserver(rongRTCConfig, mRongRTCConnection, listener), sdp);
      }
    }
  }

  /**
   * Forwards the error only while isError is false; this method does not set isError itself.
   */
  private void reportError(final String errorMessage) {
    FinLog.e(TAG, "RongRTC connection error: " + errorMessage);
    if (!isError) {
      events.onRongRTCConnectionError(userID, errorMessage);
    }
  }

  // Moves the given codec to the front of the media line and adds bitrate settings to the SDP.
  public static String preferCodec(
      RongRTCConfig config, String sdpDescription, String codec, boolean isAudio, boolean isFirst) {
    // Normalizes line endings. If splitting on CRLF gives one line, the text is split on LF and
    // rejoined with CRLF, so "v=0\no=x" becomes "v=0\r\no=x\r\n".
    String[] lines = sdpDescription.split("\r\n");
    if (lines.length == 1) {
      final String[] linesNL = sdpDescription.split("\n");
      if (linesNL.length > 0) {
        final StringBuilder tempSDP = new StringBuilder();
        for (String aLinesNL : linesNL) {
          tempSDP.append(aLinesNL).append("\r\n");
        }
        sdpDescription = tempSDP.toString();
        lines = sdpDescription.split("\r\n");
      }
    }

    int mLineIndex = -1;
    String codecRtpMap = null;
    // Search for codec rtpmap in format
    // a=rtpmap:<payload type> <encoding name>/<clock rate>
    // [/<encoding parameters>]
    final String regex = "^a=rtpmap:(\\d+) " + codec + "(/\\d+)+[\r]?$";
    final Pattern codecPattern = Pattern.compile(regex);
    // Selects which m-line prefix is reordered: video by default, audio when isAudio is true.
    String mediaDescription = "m=video ";
    if (isAudio) {
      mediaDescription = "m=audio ";
    }
    String advancedQuality =
        "\r\na=fmtp:%s x-google-min-bitrate=%d;";
    String qualityStr = "x-google-start-bitrate=%d";

    // mLineIndex is overwritten on each match, so the last matching m-line is the one reordered.
    for (int i = 0; i < lines.length; ++i) {
      if (lines[i].startsWith(mediaDescription)) {
        mLineIndex = i;
      } else {
        if (lines[i].startsWith("a=mid:video")) {
          // The b=AS line is added inside the same array element. With max rate 1000 the element
          // becomes "a=mid:video\r\nb=AS:1000", and rejoining writes both lines.
          lines[i] += RongRTCUtils.StringFormat("\r\nb=AS:%d", config.getMaxRate());
        }
        if (lines[i].startsWith("a=candidate")) {
          FinLog.d(TAG, lines[i]);
        }

        // Any line containing extmap:5 is blanked; the rebuild loops drop empty lines.
        if (lines[i].contains("extmap:5")) {
          lines[i] = "";
        }

        Matcher codecMatcher = codecPattern.matcher(lines[i]);
        if (codecMatcher.matches()) {
          // codecRtpMap takes the last matching payload type, so that payload type is the one
          // moved to the front.
          codecRtpMap = codecMatcher.group(1);
          // Each match formats the template with its own payload type. Example: payload 96 and
          // min rate 100 give "\r\na=fmtp:96 x-google-min-bitrate=100;".
          String fmtpLine = RongRTCUtils.StringFormat(advancedQuality, codecRtpMap, config.getMinRate());
          StringBuffer mediaFmtLine = new StringBuffer(fmtpLine);

          // The start bitrate is added only for the first remote SDP or when VIDEOMODE is set, and
          // the flag is cleared after use. With max 1000 and min 100 the start is (1000+100)/2 =
          // 550 by integer division, so the element ends with ";x-google-start-bitrate=550".
          if (isFirst || RongRTCUtils.VIDEOMODE) {
            //取最大和最小比特率的平均值作为初始比特率
            qualityStr =
                RongRTCUtils.StringFormat(
                    qualityStr, ((config.getMaxRate() + config.getMinRate()) / 2));
            mediaFmtLine.append(qualityStr);
            RongRTCUtils.VIDEOMODE = false;
          }
          lines[i] += mediaFmtLine.toString();
        }
      }
    }

    String newSdpDescription = sdpDescription;
    StringBuilder newSdpStrBuilder = new StringBuilder();
    // Without an m-line or a matching rtpmap, the lines are rejoined without empties and returned
    // without reordering.
    if (mLineIndex == -1 || codecRtpMap == null) {
      for (final String line : lines) {
        if (TextUtils.isEmpty(line)) {
          continue;
        }
        newSdpStrBuilder.append(line).append("\r\n");
      }
      newSdpDescription = newSdpStrBuilder.toString();
    }

    if (mLineIndex == -1) {
      FinLog.w(TAG, "No " + mediaDescription + " line, so can't prefer " + codec);
      return newSdpDescription;
    }
    if (codecRtpMap == null) {
      FinLog.w(TAG, "No rtpmap for " + codec);
      return newSdpDescription;
    }
    FinLog.d(TAG, "Found " + codec + " rtpmap " + codecRtpMap + ", prefer at " + lines[mLineIndex]);
    // The m-line needs more than three parts (media, port, proto, at least one format). For
    // "m=video 9 UDP/TLS/RTP/SAVPF 96 97 98" with codecRtpMap 98, the result is "m=video 9
    // UDP/TLS/RTP/SAVPF 98 96 97".
    final String[] origLineParts = lines[mLineIndex].split(" ");
    if (origLineParts.length > 3) {
      StringBuilder newMLine = new StringBuilder();
      int origPartIndex = 0;
      // Format is: m=<media> <port> <proto> <fmt> ...
      newMLine.append(origLineParts[origPartIndex++]).append(" ");
      newMLine.append(origLineParts[origPartIndex++]).append(" ");
      newMLine.append(origLineParts[origPartIndex++]).append(" ");
      newMLine.append(codecRtpMap);
      for (; origPartIndex < origLineParts.length; ++origPartIndex) {
        if (!origLineParts[origPartIndex].equals(codecRtpMap)) {
          newMLine.append(" ").append(origLineParts[origPartIndex]);
        }
      }
      lines[mLineIndex] = newMLine.toString();
      FinLog.d(TAG, "Change media description: " + lines[mLineIndex]);
    } else {
      // A too-short m-line is kept unchanged, but the other rewrites still apply.
      FinLog.e(TAG, "Wrong SDP media description format: " + lines[mLineIndex]);
    }

    // The final rebuild also drops blanked lines and ends each kept line with CRLF.
    newSdpStrBuilder = new StringBuilder();
    for (final String line : lines) {
      if (TextUtils.isEmpty(line)) {
        continue;
      }
      newSdpStrBuilder.append(line).append("\r\n");
    }
    newSdpDescription = newSdpStrBuilder.toString();
    return newSdpDescription;
  }

  /**
   * Adds queued candidates in arrival order, then sets the queue to null, so a second call does
   * nothing.
   */
  private void drainCandidates() {
    if (queuedRemoteCandidates != null) {
      FinLog.d(TAG, "Add " + queuedRemoteCandidates.size() + " remote candidates");
      for (IceCandidate candidate : queuedRemoteCandidates) {
        mRongRTCConnection.addIceCandidate(candidate);
      }
      queuedRemoteCandidates = null;
    }
  }

  /**
   * 将connection的视频流连接到视频渲染器上， 进行渲染
   *
   * @param videoTrack 视频流
   * @param renderer 渲染视频流
   */
  public void renderVideoTrack(VideoTrack videoTrack, VideoRenderer renderer) {
    synchronized (this) {
      if (isClosing || mRongRTCConnection == null) {
        return;
      }
      videoTrack.addRenderer(renderer);
    }
  }

  /**
   * Reads the fields without taking the client lock.
   */
  public boolean isConnectionAvailable() {
    return mRongRTCConnection != null && !isClosing;
  }

  /**
   * Relays connection callbacks to events, tagged with this client's userID.
   */
  private class PCObserver implements RongRTCConnection.Observer {
    @Override
    public void onIceCandidate(IceCandidate candidate) {
      // Local candidates are handed to events rather than sent from here.
      events.onIceCandidate(userID, candidate);
    }

    @Override
    public void onIceCandidatesRemoved(final IceCandidate[] candidates) {
      events.onIceCandidatesRemoved(userID, candidates);
    }

    @Override
    public void onSignalingChange(RongRTCConnection.SignalingState newState) {
      FinLog.d(TAG, "SignalingState: " + newState);
    }

    @Override
    public void onIceConnectionChange(RongRTCConnection.IceConnectionState newState) {
      FinLog.e(TAG, "IceConnectionState: " + newState);
      if (newState == RongRTCConnection.IceConnectionState.CONNECTED) {
        events.onIceConnected(userID);
      } else if (newState == RongRTCConnection.IceConnectionState.DISCONNECTED
          || newState == RongRTCConnection.IceConnectionState.FAILED) {
        events.onIceDisconnected(userID);
      }
    }

    @Override
    public void onIceGatheringChange(RongRTCConnection.IceGatheringState newState) {
      FinLog.d(TAG, "IceGatheringState: " + newState);
    }

    @Override
    public void onIceConnectionReceivingChange(boolean receiving) {
      FinLog.d(TAG, "IceConnectionReceiving changed to " + receiving);
    }

    @Override
    public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {}

    @Override
    public void onAddStream(final MediaStream stream) {
        //开启结果上报
        if (statusReportParser != null && StatusReportParser.eventsListener != null) {
            getStats();
        }
      synchronized (this) {
        if (mRongRTCConnection == null || isError) {
          FinLog.e(
              TAG,
              "onAddStream " + " mRongRTCConnection is Null=" + (mRongRTCConnection == null) + " or isError=" + isError);
          return;
        }
        if (stream.audioTracks.size() > 1
            || stream.videoTracks.size() > 1
            || "default".equals(stream.label())) {
          reportError("Weird-looking stream: " + stream);
          return;
        }
        String userId = stream.label();
        FinLog.d(TAG, "onAddStream!!  userId == " + userId);
        if (stream.audioTracks.size() == 1) {
          String trackId = stream.audioTracks.get(0).id();
          userIdTrackIdMap.put(trackId, userId);
        }
        if (stream.videoTracks.size() == 1) {
          String trackId = stream.videoTracks.get(0).id();
          userIdTrackIdMap.put(trackId, userId);
          MediaType resourceType = MediaType.VIDEO;
          String tag = "";
          // Splits the label at its last '_': "u1_screen" gives user "u1" and tag "screen", "u1_"
          // gives "u1" with an empty tag, and "_x" (index 0) keeps the whole label with an empty
          // tag.
          if (!TextUtils.isEmpty(userId)) {
            final int tagIndex = userId.lastIndexOf('_');
            if (tagIndex > 0 && tagIndex < userId.length()) {
              if (tagIndex < userId.length() - 1) {
                tag = userId.substring(tagIndex + 1, userId.length());
              }
              userId = userId.substring(0, tagIndex);
            }
          }
          events.onVideoTackAdded(userId, tag, resourceType, stream.videoTracks.get(0));
        }
      }
    }

    @Override
    public void onRemoveStream(MediaStream stream) {
      // Removes the stream's first audio and video track ids from the map and derives a
      // screen-sharing name, for example "u1_screen" becomes "u1ScreenSharing".
      synchronized (this) {
        FinLog.i(TAG, "onRemoveStream()!! userId = " + stream.label());
        if (stream.audioTracks.size() != 0) {
          userIdTrackIdMap.remove(stream.audioTracks.get(0).id());
        }

        if (stream.videoTracks.size() != 0) {
          userIdTrackIdMap.remove(stream.videoTracks.get(0).id());
        }
        String streamId = stream.label();

        if (streamId.endsWith(VIDEO_TYPE_SCREEN)) {
          String streamprefix = streamId.substring(0, streamId.length() - VIDEO_TYPE_SCREEN.length());
          streamId = streamprefix + "ScreenSharing";
        }
      }
    }

    @Override
    public void onDataChannel(final DataChannel dc) {
      reportError("AppRTC doesn't use data channels, but got: " + dc.label() + " anyway!");
    }

    @Override
    public void onRenegotiationNeeded() {
    }
  }
}
