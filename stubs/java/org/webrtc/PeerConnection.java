// Stand-in for WebRTC's PeerConnection (Plan B, legacy stats): writes and reads SDP, answers offers, gathers one host candidate per media section and reports the states through its Observer on the factory's signaling thread; no media is sent.
package org.webrtc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

public class PeerConnection {
  public enum IceGatheringState { NEW, GATHERING, COMPLETE }

  public enum IceConnectionState { NEW, CHECKING, CONNECTED, DISCONNECTED, CLOSED }

  public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, FAILED, CLOSED }

  public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

  public enum SdpSemantics { PLAN_B }

  public static class IceServer {
    public final String url;
    public final String username;
    public final String password;

    private IceServer(String url, String username, String password) {
      this.url = url;
      this.username = username;
      this.password = password;
    }

    public static Builder builder(String url) {
      return new Builder(url);
    }

    public static class Builder {
      private final String url;
      private String username = "";
      private String password = "";

      private Builder(String url) {
        this.url = url;
      }

      public Builder setUsername(String username) {
        this.username = username;
        return this;
      }

      public Builder setPassword(String password) {
        this.password = password;
        return this;
      }

      public IceServer createIceServer() {
        return new IceServer(url, username, password);
      }
    }
  }

  public static class RTCConfiguration {
    public List<IceServer> iceServers;
    public SdpSemantics sdpSemantics = SdpSemantics.PLAN_B;

    public RTCConfiguration(List<IceServer> iceServers) {
      this.iceServers = iceServers;
    }
  }

  public interface Observer {
    void onSignalingChange(SignalingState newState);

    void onIceConnectionChange(IceConnectionState newState);

    default void onStandardizedIceConnectionChange(IceConnectionState newState) {}

    default void onConnectionChange(PeerConnectionState newState) {}

    void onIceConnectionReceivingChange(boolean receiving);

    void onIceGatheringChange(IceGatheringState newState);

    void onIceCandidate(IceCandidate candidate);

    default void onIceCandidateError(IceCandidateErrorEvent event) {}

    void onIceCandidatesRemoved(IceCandidate[] candidates);

    default void onSelectedCandidatePairChanged(CandidatePairChangeEvent event) {}

    void onAddStream(MediaStream stream);

    void onRemoveStream(MediaStream stream);

    void onDataChannel(DataChannel dataChannel);

    void onRenegotiationNeeded();

    default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {}

    default void onTrack(RtpTransceiver transceiver) {}
  }

  /** One m= section of a description: its kind, mid, direction, first codec and the tracks it sends. */
  private static class Section {
    String kind;
    String mid;
    String direction = "sendrecv";
    String payloadType;
    String rtpmap;
    final Map<String, String> trackStreams = new LinkedHashMap<>(); // track id -> stream id
    final Map<String, String> trackSsrcs = new LinkedHashMap<>(); // track id -> ssrc

    boolean sends() {
      return direction.equals("sendrecv") || direction.equals("sendonly");
    }

    boolean receives() {
      return direction.equals("sendrecv") || direction.equals("recvonly");
    }
  }

  private static final String[] KINDS = {MediaStreamTrack.AUDIO_TRACK_KIND, MediaStreamTrack.VIDEO_TRACK_KIND};
  private static final Random random = new Random();

  private final Observer observer;
  private final ExecutorService signalingThread;
  private final long sessionId = Math.abs(random.nextLong() % 1_000_000_000_000L);
  private final List<MediaStream> localStreams = new ArrayList<>();
  private final List<RtpSender> senders = new ArrayList<>();
  private final Map<String, String> localSsrcs = new LinkedHashMap<>(); // track id -> ssrc
  private final Map<String, MediaStream> remoteStreams = new LinkedHashMap<>();
  private int sessionVersion = 1;
  private String iceUfrag = randomToken(4);
  private String icePwd = randomToken(24);
  private String gatheredUfrag;
  private volatile SessionDescription remoteDescription;
  private volatile SignalingState signalingState = SignalingState.STABLE;
  private volatile PeerConnectionState connectionState = PeerConnectionState.NEW;
  private volatile boolean closed;

  /**
   * The configuration, including its ICE servers, is not kept; WebRTC's PeerConnection uses it for
   * gathering and transport.
   */
  PeerConnection(RTCConfiguration rtcConfig, Observer observer, ExecutorService signalingThread) {
    this.observer = observer;
    this.signalingThread = signalingThread;
  }

  public SessionDescription getRemoteDescription() {
    return remoteDescription;
  }

  public synchronized List<RtpSender> getSenders() {
    return new ArrayList<>(senders);
  }

  public boolean addStream(MediaStream stream) {
    synchronized (this) {
      if (closed) return false;
      localStreams.add(stream);
      for (AudioTrack track : stream.audioTracks) addSender(track);
      for (VideoTrack track : stream.videoTracks) addSender(track);
    }
    return true;
  }

  private void addSender(MediaStreamTrack track) {
    senders.add(new RtpSender(track));
    localSsrcs.put(track.id(), Long.toString(1 + (random.nextLong() & 0xffffffffL) % 0xfffffffeL));
  }

  /** Makes the next offer carry new ICE credentials. */
  public synchronized void restartIce() {
    // Only the credentials change; WebRTC's restartIce also raises onRenegotiationNeeded.
    iceUfrag = randomToken(4);
    icePwd = randomToken(24);
  }

  public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
    run(() -> {
      if (signalingState != SignalingState.STABLE && signalingState != SignalingState.HAVE_LOCAL_OFFER) {
        sdpObserver.onCreateFailure("CreateOffer called when PeerConnection is in a wrong state.");
        return;
      }
      boolean receiveAudio = "true".equals(constraints.get("OfferToReceiveAudio"));
      boolean receiveVideo = "true".equals(constraints.get("OfferToReceiveVideo"));
      List<Section> sections = new ArrayList<>();
      for (String kind : KINDS) {
        Section section = localSection(kind, kind);
        boolean receive = kind.equals(MediaStreamTrack.AUDIO_TRACK_KIND) ? receiveAudio : receiveVideo;
        boolean send = !section.trackStreams.isEmpty();
        if (!send && !receive) continue;
        section.direction = direction(send, receive);
        // Each section offers one fixed codec, Opus on 111 or VP8 on 96, where WebRTC offers its
        // full codec list.
        section.payloadType = kind.equals(MediaStreamTrack.AUDIO_TRACK_KIND) ? "111" : "96";
        section.rtpmap = kind.equals(MediaStreamTrack.AUDIO_TRACK_KIND) ? "opus/48000/2" : "VP8/90000";
        sections.add(section);
      }
      sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, write(sections)));
    });
  }

  public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
    run(() -> {
      if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
        sdpObserver.onCreateFailure("CreateAnswer called when PeerConnection is in a wrong state.");
        return;
      }
      List<Section> sections = new ArrayList<>();
      for (Section offered : parse(remoteDescription.description)) {
        Section section = localSection(offered.kind, offered.mid);
        section.direction = direction(!section.trackStreams.isEmpty() && offered.receives(), offered.sends());
        // The answer copies the offer's first codec as is, with no check against codecs this side
        // supports, unlike WebRTC.
        section.payloadType = offered.payloadType;
        section.rtpmap = offered.rtpmap;
        sections.add(section);
      }
      sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, write(sections)));
    });
  }

  public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    run(() -> {
      if (sdp == null) {
        sdpObserver.onSetFailure("SessionDescription is NULL.");
        return;
      }
      boolean offer = sdp.type == SessionDescription.Type.OFFER;
      SignalingState expected = offer ? SignalingState.STABLE : SignalingState.HAVE_REMOTE_OFFER;
      if (signalingState != expected && !(offer && signalingState == SignalingState.HAVE_LOCAL_OFFER)) {
        sdpObserver.onSetFailure("Failed to set local " + sdp.type.name().toLowerCase() + " sdp: Called in wrong state: "
            + signalingState);
        return;
      }
      changeSignalingState(offer ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
      sdpObserver.onSetSuccess();
      gatherCandidates(parse(sdp.description));
      if (!offer) connect();
    });
  }

  public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    run(() -> {
      if (sdp == null) {
        sdpObserver.onSetFailure("SessionDescription is NULL.");
        return;
      }
      boolean offer = sdp.type == SessionDescription.Type.OFFER;
      SignalingState expected = offer ? SignalingState.STABLE : SignalingState.HAVE_LOCAL_OFFER;
      // A further remote offer in HAVE_REMOTE_OFFER is rejected here, though WebRTC accepts one in
      // that state.
      if (signalingState != expected) {
        sdpObserver.onSetFailure("Failed to set remote " + sdp.type.name().toLowerCase() + " sdp: Called in wrong state: "
            + signalingState);
        return;
      }
      remoteDescription = sdp;
      changeSignalingState(offer ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
      updateRemoteStreams(parse(sdp.description));
      sdpObserver.onSetSuccess();
      if (!offer) connect();
    });
  }

  /** False while there is no remote description to match the candidate with. */
  public synchronized boolean addIceCandidate(IceCandidate candidate) {
    // The candidate is never parsed or stored, so malformed ones also pass, unlike WebRTC.
    return !closed && remoteDescription != null;
  }

  /** Reports one "ssrc" report for each local (send) and remote (recv) track. */
  public boolean getStats(StatsObserver statsObserver, MediaStreamTrack track) {
    // The track argument is ignored, so every track is reported, where WebRTC limits the reports
    // to a given track.
    run(() -> {
      List<StatsReport> reports = new ArrayList<>();
      double now = System.currentTimeMillis();
      synchronized (this) {
        for (RtpSender sender : senders) {
          String id = sender.track().id();
          reports.add(ssrcReport(localSsrcs.get(id), "send", id, sender.track().kind(), now));
        }
        for (MediaStream stream : remoteStreams.values()) {
          // Received tracks get ssrc "0" and, like sent ones, carry only ssrc, track id and media
          // type, without the counters WebRTC's legacy reports hold.
          for (AudioTrack audio : stream.audioTracks) reports.add(ssrcReport("0", "recv", audio.id(), audio.kind(), now));
          for (VideoTrack video : stream.videoTracks) reports.add(ssrcReport("0", "recv", video.id(), video.kind(), now));
        }
      }
      statsObserver.onComplete(reports.toArray(new StatsReport[0]));
    });
    return true;
  }

  /** Closes at once; the CLOSED states reach the observer on the signaling thread. */
  public void close() {
    synchronized (this) {
      if (closed) return;
      closed = true;
    }
    signalingThread.execute(() -> {
      signalingState = SignalingState.CLOSED;
      observer.onSignalingChange(SignalingState.CLOSED);
      observer.onIceConnectionChange(IceConnectionState.CLOSED);
      observer.onStandardizedIceConnectionChange(IceConnectionState.CLOSED);
      connectionState = PeerConnectionState.CLOSED;
      observer.onConnectionChange(PeerConnectionState.CLOSED);
    });
  }

  private void run(Runnable operation) {
    signalingThread.execute(() -> {
      if (!closed) operation.run();
    });
  }

  private void changeSignalingState(SignalingState state) {
    if (signalingState == state) return;
    signalingState = state;
    observer.onSignalingChange(state);
  }

  /** With the offer and the answer both set, the stand-in transport counts as connected. */
  private void connect() {
    if (connectionState == PeerConnectionState.CONNECTED) return;
    observer.onIceConnectionChange(IceConnectionState.CHECKING);
    observer.onStandardizedIceConnectionChange(IceConnectionState.CHECKING);
    connectionState = PeerConnectionState.CONNECTING;
    observer.onConnectionChange(PeerConnectionState.CONNECTING);
    observer.onIceConnectionChange(IceConnectionState.CONNECTED);
    observer.onStandardizedIceConnectionChange(IceConnectionState.CONNECTED);
    connectionState = PeerConnectionState.CONNECTED;
    observer.onConnectionChange(PeerConnectionState.CONNECTED);
  }

  /** Gathers once for each set of ICE credentials: one loopback host candidate per section. */
  private void gatherCandidates(List<Section> sections) {
    String ufrag;
    synchronized (this) {
      ufrag = iceUfrag;
    }
    if (ufrag.equals(gatheredUfrag)) return;
    gatheredUfrag = ufrag;
    observer.onIceGatheringChange(IceGatheringState.GATHERING);
    for (int index = 0; index < sections.size(); index++) {
      // Every candidate is the same loopback host line on port 9; nothing is gathered from ICE
      // servers or network interfaces as in WebRTC.
      String line = "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host generation 0 ufrag " + ufrag;
      observer.onIceCandidate(new IceCandidate(sections.get(index).mid, index, line));
    }
    observer.onIceGatheringChange(IceGatheringState.COMPLETE);
  }

  /** Announces remote streams that the description sends and withdraws those it no longer sends. */
  private void updateRemoteStreams(List<Section> sections) {
    Map<String, MediaStream> current = new LinkedHashMap<>();
    List<MediaStream> added = new ArrayList<>();
    for (Section section : sections) {
      if (!section.sends()) continue;
      Map<String, String> tracks = section.trackStreams;
      if (tracks.isEmpty()) {
        tracks = new LinkedHashMap<>();
        tracks.put("default" + section.kind.charAt(0) + "0", "default");
      }
      for (Map.Entry<String, String> entry : tracks.entrySet()) {
        MediaStream stream = current.get(entry.getValue());
        if (stream == null) {
          stream = remoteStreams.get(entry.getValue());
          if (stream == null) {
            stream = new MediaStream(entry.getValue());
            added.add(stream);
          }
          current.put(entry.getValue(), stream);
        }
        if (added.contains(stream)) {
          if (section.kind.equals(MediaStreamTrack.AUDIO_TRACK_KIND)) stream.addTrack(new AudioTrack(entry.getKey()));
          else stream.addTrack(new VideoTrack(entry.getKey()));
        }
      }
    }
    List<MediaStream> removed = new ArrayList<>();
    synchronized (this) {
      for (Map.Entry<String, MediaStream> entry : remoteStreams.entrySet()) {
        if (!current.containsKey(entry.getKey())) removed.add(entry.getValue());
      }
      remoteStreams.clear();
      remoteStreams.putAll(current);
    }
    for (MediaStream stream : removed) observer.onRemoveStream(stream);
    for (MediaStream stream : added) observer.onAddStream(stream);
  }

  private synchronized Section localSection(String kind, String mid) {
    Section section = new Section();
    section.kind = kind;
    section.mid = mid;
    for (MediaStream stream : localStreams) {
      List<? extends MediaStreamTrack> tracks =
          kind.equals(MediaStreamTrack.AUDIO_TRACK_KIND) ? stream.audioTracks : stream.videoTracks;
      for (MediaStreamTrack track : tracks) {
        section.trackStreams.put(track.id(), stream.getId());
        section.trackSsrcs.put(track.id(), localSsrcs.get(track.id()));
      }
    }
    return section;
  }

  private synchronized String write(List<Section> sections) {
    StringBuilder sdp = new StringBuilder();
    sdp.append("v=0\r\n");
    sdp.append("o=- ").append(sessionId).append(' ').append(sessionVersion++).append(" IN IP4 127.0.0.1\r\n");
    sdp.append("s=-\r\n").append("t=0 0\r\n");
    sdp.append("a=group:BUNDLE");
    for (Section section : sections) sdp.append(' ').append(section.mid);
    sdp.append("\r\n").append("a=msid-semantic: WMS");
    for (MediaStream stream : localStreams) sdp.append(' ').append(stream.getId());
    sdp.append("\r\n");
    for (Section section : sections) {
      sdp.append("m=").append(section.kind).append(" 9 UDP/TLS/RTP/SAVPF ").append(section.payloadType).append("\r\n");
      sdp.append("c=IN IP4 0.0.0.0\r\n");
      sdp.append("a=ice-ufrag:").append(iceUfrag).append("\r\n");
      sdp.append("a=ice-pwd:").append(icePwd).append("\r\n");
      sdp.append("a=mid:").append(section.mid).append("\r\n");
      sdp.append("a=").append(section.direction).append("\r\n");
      // No a=fingerprint or a=setup lines are written, so these descriptions carry no DTLS
      // parameters, unlike WebRTC's.
      sdp.append("a=rtcp-mux\r\n");
      sdp.append("a=rtpmap:").append(section.payloadType).append(' ').append(section.rtpmap).append("\r\n");
      if (!section.sends()) continue;
      for (Map.Entry<String, String> track : section.trackStreams.entrySet()) {
        String ssrc = section.trackSsrcs.get(track.getKey());
        sdp.append("a=ssrc:").append(ssrc).append(" cname:").append(sessionId).append("\r\n");
        sdp.append("a=ssrc:").append(ssrc).append(" msid:").append(track.getValue()).append(' ').append(track.getKey())
            .append("\r\n");
      }
    }
    return sdp.toString();
  }

  private static List<Section> parse(String description) {
    List<Section> sections = new ArrayList<>();
    Section section = null;
    for (String line : description.split("\r?\n")) {
      if (line.startsWith("m=")) {
        section = new Section();
        String[] fields = line.substring(2).split(" ");
        section.kind = fields[0];
        section.mid = fields[0];
        section.payloadType = fields.length > 3 ? fields[3] : "0";
        sections.add(section);
      } else if (section == null) {
        continue;
      } else if (line.startsWith("a=mid:")) {
        section.mid = line.substring(6);
      } else if (line.equals("a=sendrecv") || line.equals("a=sendonly") || line.equals("a=recvonly")
          || line.equals("a=inactive")) {
        section.direction = line.substring(2);
      } else if (line.startsWith("a=rtpmap:" + section.payloadType + " ")) {
        section.rtpmap = line.substring(line.indexOf(' ') + 1);
      } else if (line.startsWith("a=ssrc:") && line.contains(" msid:")) {
        String[] msid = line.substring(line.indexOf(" msid:") + 6).split(" ");
        section.trackStreams.put(msid.length > 1 ? msid[1] : msid[0], msid[0]);
        section.trackSsrcs.put(msid.length > 1 ? msid[1] : msid[0], line.substring(7, line.indexOf(' ')));
      }
    }
    return sections;
  }

  private static String direction(boolean send, boolean receive) {
    if (send && receive) return "sendrecv";
    if (send) return "sendonly";
    return receive ? "recvonly" : "inactive";
  }

  private static StatsReport ssrcReport(String ssrc, String direction, String trackId, String kind, double now) {
    return new StatsReport("ssrc_" + ssrc + "_" + direction, "ssrc", now, new StatsReport.Value[] {
        new StatsReport.Value("ssrc", ssrc),
        new StatsReport.Value("googTrackId", trackId),
        new StatsReport.Value("mediaType", kind),
    });
  }

  private static String randomToken(int length) {
    String token = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
    return token.substring(0, length);
  }
}
