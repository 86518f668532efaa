#!/bin/sh
# Installs the device stand-ins (run as root): /system/bin/sh, a copy of the firmware tool under
# each tool name, and /data.
set -e
here=$(cd "$(dirname "$0")" && pwd)
mkdir -p /system/bin /data
ln -sf /bin/sh /system/bin/sh
for tool in pad_fw_update dock_fw_update isp_fw_update touch_fw_update scalar_fw_update \
        pfs_touch_update pfs_camera_isp_update pfs_pad_ec_update pad_gic_fw_update dock_gic_fw_update; do
    cp "$here/firmware-tool" "/system/bin/$tool"
done
