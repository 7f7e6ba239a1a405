/*
 * Opens CameraActivity through the Host helper and checks through AvmCameras which camera streams
 * into which Surface. The grid shows all four cameras at once, and tapping a camera's name
 * switches to a single preview. Closing the activity, hiding a slot or removing the last frame
 * listener stops streams. open waits 300 ms after starting, so streams have begun and delivered
 * frames before any assertion runs.
 */
package com.fenvevia.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.fenvevia.monitor.camera.AvmCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import avm.AvmCameras;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {
    final Host host = new Host();

    CameraActivity open() throws Exception {
        CameraActivity a = (CameraActivity) host.start(CameraActivity.class.getName());
        host.waitFor(300);
        return a;
    }

    static void assertStream(int camera, Surface surface) {
        // A stream counts only if it is bound to that camera and has delivered at least one frame,
        // so a bound but idle stream fails.
        AvmCameras.Stream s = AvmCameras.stream(surface);
        assertEquals(camera, s.camera);
        assertTrue(s.frames > 0);
    }

    @Test
    public void gridStreamsEachCameraIntoItsSlot() throws Exception {
        CameraActivity a = open();
        // Four live streams, one per slot, with indices mapped as 0 rear, 1 right, 2 left and 3
        // front.
        assertEquals(4, AvmCameras.live().size());
        assertStream(0, a.rearSurface);
        assertStream(1, a.rightSurface);
        assertStream(2, a.leftSurface);
        assertStream(3, a.frontSurface);
    }

    @Test
    public void oneCameraStreamsIntoThePreviewWithItsName() throws Exception {
        CameraActivity a = open();
        host.click("Traseira");
        host.waitFor(300);
        // Switching to one camera leaves exactly one live stream, and the preview's label names
        // that camera.
        assertEquals(1, AvmCameras.live().size());
        assertStream(0, a.selectedSurface);
        assertEquals("Traseira", ((TextView) a.previewFrame.findViewById(android.R.id.text1)).getText().toString());

        host.click("Frontal");
        host.waitFor(300);
        // Picking another camera replaces the stream rather than adding a second one.
        assertEquals(1, AvmCameras.live().size());
        assertStream(3, a.selectedSurface);
    }

    @Test
    public void closeStopsStreams() throws Exception {
        CameraActivity a = open();
        // The close button destroys the activity and, with it, every stream.
        host.click("\u2715");
        assertTrue(a.isDestroyed());
        assertTrue(AvmCameras.live().isEmpty());
    }

    @Test
    public void gridStartsOnceAllFourSurfacesExistInAnyOrder() throws Exception {
        shadowOf(host.app()).grantPermissions(Manifest.permission.CAMERA);
        CameraActivity a = Robolectric.buildActivity(CameraActivity.class).setup().get();
        List<SurfaceView> views = new ArrayList<>();
        Host.surfaceViews(a.gridFrame, views);
        // Surfaces are created out of order and one short; with three of four present nothing
        // starts, so started stays 0.
        for (int i : new int[] {3, 0, 2}) host.surfaceCreated(views.get(i));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, AvmCameras.started);

        host.surfaceCreated(views.get(1));
        // Once the fourth surface exists, startPanorama starts each camera exactly once, so
        // started is 4 and not more.
        CameraActivity.startPanorama(a);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, AvmCameras.started);
        assertEquals(4, AvmCameras.live().size());
    }

    @Test
    public void destroyedSurfaceStopsItsStream() throws Exception {
        CameraActivity a = open();
        Surface rear = a.rearSurface;
        List<SurfaceView> views = new ArrayList<>();
        Host.surfaceViews(a.gridFrame, views);
        // Hiding slot 0 destroys its surface; after the wait only that stream is gone and slot 0
        // shows nothing.
        views.get(0).setVisibility(View.GONE); // the rear slot: its surface is destroyed

        host.waitFor(300);
        assertNull(AvmCameras.stream(rear));
        assertEquals(3, AvmCameras.live().size());
        assertNull(a.camera.shown(0));
    }

    @Test
    public void framesReachListenersUntilRemoved() throws Exception {
        AvmCamera camera = AvmCamera.get(host.app());
        Map<Integer, Integer> luma = new ConcurrentHashMap<>();
        // Each listener call stores one byte from plane 0 at the start of the last row, keyed by
        // camera index; four distinct values show that the four frames differ.
        AvmCamera.FrameListener l = (c, t, image) -> luma.put(c, (int) image.getPlanes()[0].getBuffer().get(AvmCamera.WIDTH * (AvmCamera.HEIGHT - 1)));
        camera.addFrameListener(l);
        host.waitFor(300);
        assertEquals(4, luma.size());
        assertEquals(4, new HashSet<>(luma.values()).size());

        // With the listener this test added now removed, every stream stops within 200 ms.
        camera.removeFrameListener(l);
        host.waitFor(200);
        assertTrue(AvmCameras.live().isEmpty());
    }
}
