#!/usr/bin/env bash
# STAND-IN for a sound card, for a machine that has none: starts a PulseAudio server (Debian's
# pulseaudio and libasound2-plugins) on a socket in a temp folder, with a null sink fed by a sine
# tone, and prints the PULSE_SERVER value. Java Sound's "default" mixer, which goes through ALSA's
# pulse plugin, then records the tone in real time from the sink's monitor.
# Use: export PULSE_SERVER=$(bash stubs/pulse-sound.sh)
set -e
dir=$(mktemp -d)
export XDG_RUNTIME_DIR=$dir HOME=$dir
pulseaudio -n --daemonize=yes --exit-idle-time=-1 --disallow-exit=yes --log-target=file:$dir/log \
  --load="module-native-protocol-unix socket=$dir/native auth-anonymous=1" \
  --load="module-null-sink sink_name=tone rate=22050 channels=1 norewinds=1" \
  --load="module-sine sink=tone frequency=440" 2>/dev/null
for i in $(seq 50); do [ -S "$dir/native" ] && break; sleep 0.1; done
echo "unix:$dir/native"
