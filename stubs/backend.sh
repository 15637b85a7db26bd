#!/usr/bin/env bash
# Stand-in for the track-database backend, the server that prepares a shop machine. It makes the
# machine's key and encrypted settings, encrypts the given MP3 files as tracks, writes playlists
# and a weekly schedule, and lays them out for the client, for a disk update and for the FTP server.
#
# Usage: stubs/backend.sh MACHINE_ID CLIENT_DIR DISK_DIR FTP_DIR FILE.mp3...
# Settings (environment): FTP_HOST (localhost), FTP_USER (client), FTP_PASS (secret),
# FTP_DIR (/), UPDATE_TIME (3:30:00 AM, the client's default locale MEDIUM format),
# PLAYLISTS (2): the tracks are dealt round-robin into that many playlists, each playing an equal
# share of every day.
# Needs openssl and sox (soxi, with libsox-fmt-mp3).
set -euo pipefail
[ $# -ge 5 ] || { sed -n '6,11p' "$0"; exit 2; }
machine=$1; client=$2; disk=$3; ftp=$4; shift 4
playlists=${PLAYLISTS:-2}
mkdir -p "$client/conf" "$ftp/schedules" "$ftp/playlists" "$ftp/tracks"
disk=$(cd "$(dirname "$disk")" && pwd)/$(basename "$disk")

# the machine's AES-128 key, kept when it exists so tracks already on the machine stay readable
key_file=$client/conf/machine.key
[ -f "$key_file" ] || openssl rand 16 > "$key_file"
key=$(od -An -tx1 "$key_file" | tr -d ' \n')

# encrypt stdin to stdout: 16-byte IV, then the AES/CBC/PKCS5Padding ciphertext
encrypt() {
    local iv_file; iv_file=$(mktemp)
    openssl rand 16 > "$iv_file"
    cat "$iv_file"
    openssl enc -aes-128-cbc -K "$key" -iv "$(od -An -tx1 "$iv_file" | tr -d ' \n')"
    rm -f "$iv_file"
}
value() { printf '%s' "$1" | encrypt | base64 -w0; }

cat > "$client/conf/client.properties" <<PROPS
# made by stubs/backend.sh for machine $machine
A=$(value "${FTP_HOST:-localhost}")
B=$(value "unused")
C=$(value "${FTP_USER:-client}")
D=$(value "${FTP_PASS:-secret}")
E=$(value "${FTP_DIR:-/}")
machine.id=$machine
update.path=$disk
update.time=${UPDATE_TIME:-3:30:00 AM}
update.retries=3
update.retrydelay=10
nonrepeat.number=10
overlap.0=0
overlap.1=1000
overlap.2=2500
overlap.3=3500
overlap.4=5000
PROPS

# tracks, dealt into the playlists
declare -a lists
id=0
for mp3 in "$@"; do
    id=$((id + 1))
    encrypt < "$mp3" > "$ftp/tracks/$id.bin"
    duration=$(soxi -D "$mp3" | awk '{ printf "%d", $1 * 1000 }')
    fade_in=$((duration / 20 < 2000 ? duration / 20 : 2000))
    fade_out=$((duration / 10 < 4000 ? duration / 10 : 4000))
    name=$(basename "$mp3" .mp3)
    p=$(( (id - 1) % playlists ))
    lists[$p]+="  <track id=\"$id\" author=\"Backend\" title=\"$name\" duration=\"$duration\" fadeInStart=\"0\" fadeInDuration=\"$fade_in\" fadeInHardness=\"1\" fadeOutStart=\"$((duration - fade_out))\" fadeOutDuration=\"$fade_out\" fadeOutHardness=\"1\"/>
"
done

# playlists and a schedule where playlist n plays its share of every day
schedule="<schedule>
"
for ((p = 0; p < playlists; p++)); do
    printf '<playlist id="%d" name="Playlist %d">\n%s</playlist>\n' $((p + 1)) $((p + 1)) "${lists[$p]:-}" \
        > "$ftp/playlists/$((p + 1)).xml"
    start=$((86400 * p / playlists)); end=$((86400 * (p + 1) / playlists))
    [ $end -lt 86400 ] || end=86399
    for day in 0 1 2 3 4 5 6; do
        schedule+=$(printf '  <record weekday="%d" start="%02d:%02d:%02d" end="%02d:%02d:%02d" playlist="%d"/>' \
            $day $((start / 3600)) $((start / 60 % 60)) $((start % 60)) \
            $((end / 3600)) $((end / 60 % 60)) $((end % 60)) $((p + 1)))
        schedule+="
"
    done
done
printf '%s</schedule>\n' "$schedule" > "$ftp/schedules/$machine.xml"

# the same files for the client and for a disk update
for dir in "$client" "$disk"; do
    mkdir -p "$dir/conf" "$dir/playlists" "$dir/tracks"
    cp "$ftp/playlists/"*.xml "$dir/playlists/"
    cp "$ftp/tracks/"*.bin "$dir/tracks/"
    cp "$ftp/schedules/$machine.xml" "$dir/conf/schedule.xml"
done
echo "machine $machine: $id tracks in $playlists playlists, client $client, disk $disk, FTP $ftp"
