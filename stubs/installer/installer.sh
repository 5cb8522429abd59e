#!/usr/bin/env bash
# Stand-in for the installer executable that the Docker image build runs (a host we cannot have).
# It reads its -readScript (a Java properties file: InstallDir, InstallProducts as comma-separated
# canonical ids, "<product>.<setting>" lines) and lays out each selected product as a folder named
# by its component name under InstallDir, with install/installed.properties (the script), the
# Update Manager debug log, and the product scripts that write the Dockerfiles of the second stage:
# IntegrationServer/docker/is_container.sh (product PIECore) and apigw_container.sh (product YAI).
while [ $# -gt 0 ]; do
    case $1 in
        -readScript) script=$2; shift ;;
        -updateManagerRepository) repository=$2; shift ;;
    esac
    shift
done
[ -f "$script" ] || { echo "Installer script not found: $script" >&2; exit 1; }
# The last value of a key, with its backslash escapes removed.
prop() { sed -n "s/^[[:space:]]*${1//./\\.}[[:space:]]*[=:][[:space:]]*//p" "$script" | tail -1 | sed 's/\\\(.\)/\1/g'; }
home=$(prop InstallDir)
[ -n "$home" ] || { echo "InstallDir is not set in $script" >&2; exit 1; }
instance=$(prop PIECore.instance.name)
packages=IntegrationServer/instances/${instance:-default}/packages

mkdir -p "$home/install/logs" "$home/SAGUpdateManager/UpdateManager/logs/debug" || exit 1
cp "$script" "$home/install/installed.properties"
log=$home/SAGUpdateManager/UpdateManager/logs/debug/debug.log
echo "Update Manager repository: ${repository:-none}" >> "$log"
IFS=, read -ra products <<< "$(prop InstallProducts)"
for id in "${products[@]}"; do
    id=$(echo $id); name=${id##*/}
    [ -n "$name" ] || continue
    echo "Installing $id into $home/$name"
    echo "Installed $id" >> "$log"
    mkdir -p "$home/$name"
    case $name in
        PIECore)
            mkdir -p "$home/IntegrationServer/docker" "$home/$packages"
            cat > "$home/IntegrationServer/docker/is_container.sh" <<EOF
#!/usr/bin/env bash
# Stand-in for the product script: createDockerfile -Dimage.name=X writes $home/Dockerfile_IS.
[ "\$1" = createDockerfile ] && [[ \$2 == -Dimage.name=* ]] || { echo "usage: \$0 createDockerfile -Dimage.name=X" >&2; exit 1; }
printf 'FROM %s\nENV SAG_HOME $home\nCOPY . \${SAG_HOME}/\n' "\${2#-Dimage.name=}" > "$home/Dockerfile_IS"
printf 'Dockerfile_IS\n.dockerignore*\n' > "$home/.dockerignore"
EOF
            ;;
        YAI)
            mkdir -p "$home/IntegrationServer/docker"
            cat > "$home/IntegrationServer/docker/apigw_container.sh" <<EOF
#!/usr/bin/env bash
# Stand-in for the product script: createDockerfile --base.image B writes $home/$packages/Dockerfile_IS_APIGW.
[ "\$1" = createDockerfile ] && [ "\$2" = --base.image ] && [ -n "\$3" ] || { echo "usage: \$0 createDockerfile --base.image B" >&2; exit 1; }
mkdir -p "$home/$packages"
printf 'FROM %s\nCOPY $packages $home/$packages\n' "\$3" > "$home/$packages/Dockerfile_IS_APIGW"
printf '*\n!$packages\n' > "$home/.dockerignore"
EOF
            ;;
    esac
done
chmod +x "$home"/IntegrationServer/docker/*.sh 2>/dev/null
echo "Installation into $home finished"
