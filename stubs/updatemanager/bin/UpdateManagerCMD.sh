#!/usr/bin/env bash
# Stand-in for the Update Manager command-line launcher (a program we cannot have). It prints its
# options and environment, reads the -readScript properties file, prints a line for each fix in
# its selectedFixes (taking a moment for each, as real work would), writes a fix image (a text
# file naming the platform and the fixes) for -createImage PATH, records its exit code in
# exitCode.txt next to itself and exits with it: 0 done, 2 script missing or unreadable, 3 fix
# image not written.
bin=$(cd "$(dirname "$0")" && pwd)
echo "options: $*"
echo "environment: spmMode=${spmMode-} COM_ZALLADOR_INSTALL_ROOT=${COM_ZALLADOR_INSTALL_ROOT-}"
finish() {
    echo "$1" > "$bin/exitCode.txt"
    echo "exit code $1"
    exit "$1"
}
script= image= platform=
while [ $# -gt 0 ]; do
    case $1 in
        -readScript) script=$2; shift ;;
        -createImage) image=$2; shift ;;
        -imagePlatform) platform=$2; shift ;;
    esac
    shift
done
[ -f "$script" ] && [ -r "$script" ] || { echo "cannot read script '$script'"; finish 2; }
fixes=$(sed -n 's/^[[:space:]]*selectedFixes[[:space:]]*[=:][[:space:]]*//p' "$script" | tail -n 1 | sed 's/\\\(.\)/\1/g')
IFS=, read -ra list <<< "$fixes"
for fix in "${list[@]}"; do
    read -r fix <<< "$fix"
    [ -n "$fix" ] || continue
    sleep 0.2
    if [ -n "$image" ]; then
        echo "adding fix $fix to image $image"
    else
        echo "installing fix $fix into $COM_ZALLADOR_INSTALL_ROOT"
    fi
done
if [ -n "$image" ]; then
    printf 'platform=%s\nselectedFixes=%s\n' "$platform" "$fixes" > "$image" || { echo "cannot write $image"; finish 3; }
fi
finish 0
