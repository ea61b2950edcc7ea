/*
 * Command-line demo that calls dcmload.initialize once, then loads every path given and prints
 * each frame's index, size and BufferedImage type. When nothing comes back for a path, it prints a
 * null or no-frames line instead.
 */
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import elbelor.ext.dcmload;

/**
 * 예제: 인자로 받은 DICOM 파일마다 dcmload.loadImgs 로 읽고 프레임별 한 줄 출력
 */
public class LoadDicom {
	public static void main(String[] args) {
		dcmload.initialize();
		for (String arg : args) {
			List<BufferedImage> images = dcmload.loadImgs(new File(arg));
			if (images == null || images.isEmpty()) {
				System.out.println(arg + ": " + (images == null ? "null" : "no frames"));
				continue;
			}
			for (int i = 0; i < images.size(); i++) {
				BufferedImage bi = images.get(i);
				System.out.printf("%s [%d] %dx%d type=%d%n", arg, i, bi.getWidth(), bi.getHeight(), bi.getType());
			}
		}
	}
}
