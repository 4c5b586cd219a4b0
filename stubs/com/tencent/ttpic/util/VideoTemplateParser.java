// Stand-in for the beauty SDK's material parser: reads <folder>/<name>.json ({"itemList":[{"id":...}]})
// with org.json; null for a missing folder or file or unreadable json.
package com.tencent.ttpic.util;

import com.tencent.ttpic.model.VideoMaterial;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class VideoTemplateParser {
    public static VideoMaterial parseVideoMaterial(String folder, String name, boolean encrypted,
            DecryptListener listener) {
        if (folder == null || !new File(folder).isDirectory()) {
            return null;
        }
        try {
            byte[] bytes = Files.readAllBytes(new File(folder, name + ".json").toPath());
            if (encrypted) {
                bytes = listener.decrypt(bytes);
            }
            JSONArray items = new JSONObject(new String(bytes, StandardCharsets.UTF_8))
                    .getJSONArray("itemList");
            List<String> ids = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) {
                ids.add(items.getJSONObject(i).getString("id"));
            }
            return new VideoMaterial(folder, ids);
        } catch (IOException | JSONException e) {
            return null;
        }
    }
}
