/*
 * Image-quality helpers built on OpenCV for Android. They provide two tone adjustments that return
 * new Mats, plus several measurements: colourfulness, brightness symmetry, black-and-white
 * detection, Laplacian sharpness and mean HSV value. The static methods share no state. Each one
 * takes its own input (an in-memory Mat, a file read with imread, or a Bitmap) and converts it to
 * the colour space it needs. init loads the native library, so it has to run before any of the
 * other methods create a Mat.
 */
package org.opencv;

import android.graphics.Bitmap;

import java.io.File;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class OpencvHelper {

    /**
     * Loads the OpenCV native code that every Mat operation below depends on.
     */
    public static void init(){
        OpenCVLoader.initDebug();
    }

    /**
     * 同时增强图像的亮度和对比度
     */
    public static Mat transformation1(Mat img){
        // 创建新矩阵
        Mat new_image = new Mat(img.size(), img.type());

        // 使用公式: g(i,j) = α * f(i,j) + β
        // 其中 α 是增益，β 是偏置
        float alpha = 1.3f; // 控制对比度
        // Worked example: a channel value of 100 becomes 1.3 * 100 + 40 = 170. A value of 200
        // becomes 300, which is above the 0..255 range of an 8-bit pixel.
        float beta = 40f;  // 控制亮度

        // 计算新图像的像素值
        int channels = img.channels();  // 获取图像通道数
        int rows = img.rows();  // 获取行数
        for (int y = 0; y < rows; y++) {
            int cols = img.cols();  // 获取列数
            for (int x = 0; x < cols; x++) {
                // A fourth (alpha) channel is copied unchanged; a 1- or 2-channel input takes the
                // grey branch and gets only its first channel written.
                if (channels >= 3) {  // 彩色图像
                    double[] c = img.get(y, x).clone();
                    c[0] = alpha * c[0] + beta; // 计算蓝色通道像素值
                    c[1] = alpha * c[1] + beta; // 计算绿色通道像素值
                    c[2] = alpha * c[2] + beta; // 计算红色通道像素值
                    new_image.put(y, x, c);
                } else {  // 灰度图像
                    double[] c = img.get(y, x).clone();
                    c[0] = alpha * c[0] + beta; // 计算灰度像素值
                    // 只写入第一个通道
                    new_image.put(y, x, new double[]{c[0]});
                }
            }
        }

        // 返回新图像
        return new_image;
    }

    /**
     * 图片补光
     */
    public static Mat transformation2(Mat img){
        // 创建 2 个矩阵
        Mat new_image = new Mat(img.size(), img.type());
        // g receives the 0..1 doubles, and convertTo replaces the type it was allocated with.
        Mat g = new Mat(img.size(), img.type());

        // 使用公式: g(i,j) = (I(i,j)/255)^(1/γ)*255
        double exponent = 0.7; // 控制对比度
        // Scaling by 1/255 puts pixels in 0..1, so an exponent below 1 lifts
        // mid-tones. For example, 64 becomes 0.251, then 0.251^0.7 ≈ 0.38, which is about 97 after
        // rescaling.
        img.convertTo(g, CvType.CV_64F, 1.0 / 255.0, 0);
        Core.pow(g, exponent, new_image);
        // CV_8U brings the result back to one byte per channel.
        new_image.convertTo(new_image, CvType.CV_8U, 255.0, 0);
        return new_image;
    }

    /**
     * 颜色检测
     */
    public static float colorCheck(Mat image){
        // 将图像转换为 Lab 颜色空间
        Mat lab = new Mat();
        // Expects an 8-bit BGR image. In 8-bit Lab, the a and b channels are stored offset by 128,
        // so subtracting 128 below centres neutral grey at zero.
        Imgproc.cvtColor(image, lab, Imgproc.COLOR_BGR2Lab);

        // 计算 a 和 b 通道的直方图
        int[] histU = new int[256];
        int[] histV = new int[256];
        for (int i = 0; i < 256; i++) {
            histU[i] = 0;
            histV[i] = 0;
        }
        int size = (int) lab.total() * lab.channels();
        float uSum = 0, vSum = 0;
        for(int i=0;i<lab.rows();i++){
            for(int j=0;j<lab.cols();j++){
                uSum+= (float) (lab.get(i,j)[1]-128.0);
                vSum+= (float) (lab.get(i,j)[2]-128.0);
                // Truncating to int turns each 8-bit channel value into a histogram index from 0
                // to 255.
                int u =(int) lab.get(i,j)[1];
                int v = (int) lab.get(i,j)[2];
                histU[u]++;
                histV[v]++;
            }
        }

        // 计算均值并计算 Colorfulness metric
        float uMean = uSum / (lab.rows()*lab.cols());
        float vMean = vSum / (lab.rows()*lab.cols());
        // Distance of the average chroma from neutral, so a strong overall colour cast gives a
        // large value.
        float colorfulness = (float) Math.sqrt((uMean * uMean) + (vMean * vMean));
        float uStd = 0, vStd = 0;
        for (int i = 0; i < 256; i++) {
            float a = (i-128);
            // Because a histogram count is never negative, each term equals the absolute deviation
            // times the count. The sum is therefore the total absolute deviation over all pixels.
            uStd += Math.abs((a-uMean)*histU[i]);
            vStd += Math.abs((a-vMean)*histV[i]);
        }
        // 计算平均偏差
        float uStdMean = uStd / (lab.rows()*lab.cols());
        float vStdMean = vStd / (lab.rows()*lab.cols());
        float std = (float) Math.sqrt((uStdMean * uStdMean) + (vStdMean * vStdMean));

        // 标准化 Colorfulness metric
        float colorfulnessMetric = colorfulness / std;
        return colorfulnessMetric;
    }

    /**
     * 图片亮度检测
     * @return [对称系数，均值]
     */
    public static float[] brightnessCheck(File file){
        // imread loads the file in BGR channel order, which matches the conversion on the next
        // line.
        Mat gray, mat = Imgcodecs.imread(file.getPath());
        gray = new Mat();
        Imgproc.cvtColor(mat, gray, Imgproc.COLOR_BGR2GRAY);

        // 计算直方图
        int[] hist = new int[256];
        for (int i = 0; i < 256; i++) {
            hist[i] = 0;
        }
        float uSum = 0;
        for(int i=0;i<gray.rows();i++){
            for(int j=0;j<gray.cols();j++){
                uSum+= (float) (gray.get(i,j)[0]-128.0);
                int u =(int) gray.get(i,j)[0];
                hist[u]++;
            }
        }

        // 计算均值并计算 对称系数
        float uMean = uSum / (gray.rows()*gray.cols());
        System.out.println(uMean);
        float uAbs = Math.abs(uMean);

        float uStd = 0;
        for (int i = 0; i < 256; i++) {
            uStd += Math.abs(i-128-uMean)*hist[i];
        }
        // 计算平均偏差
        float uStdMean = uStd / (gray.rows()*gray.cols());
        float std = Math.abs(uStdMean);

        // 计算对称系数
        float symmetry = uAbs / std;
        return new float[]{symmetry,uMean};
    }


    /**
     * Reports the result only by printing and returns nothing. It stops scanning at the first
     * pixel that lies outside all three neutral HSV boxes.
     */
    public static void imageColor(Mat image) {
        // 转换图片到HSV颜色空间
        Mat hsv_image = new Mat();
        Imgproc.cvtColor(image, hsv_image, Imgproc.COLOR_BGR2HSV);

        // 定义黑白颜色的范围
        Scalar minHSV = new Scalar(0, 0, 0);
        // Hue uses OpenCV's 8-bit 0..180 scale. A V of exactly 46 falls in both the first and the
        // second box, and the first test takes it.
        Scalar maxHSV = new Scalar(180, 255, 46);
        Scalar lowWhitelowHSV = new Scalar(0, 0, 46);
        Scalar lowWhitehighHSV = new Scalar(180, 43, 220);
        Scalar highWhitelowHSV = new Scalar(0, 0, 221);
        Scalar highWhitehighHSV = new Scalar(180, 30, 255);

        // 判断图片颜色
        int i = 0, j = 0;

        for (i = 0; i < hsv_image.rows(); i++) {
            for (j = 0; j < hsv_image.cols(); j++) {
                double[] pixel = hsv_image.get(i, j);
                if ((pixel[0] >= minHSV.val[0] && pixel[0] <= maxHSV.val[0]) &&
                        (pixel[1] >= minHSV.val[1] && pixel[1] <= maxHSV.val[1]) &&
                        (pixel[2] >= minHSV.val[2] && pixel[2] <= maxHSV.val[2])) {
                    continue;
                } else if ((pixel[0] >= lowWhitelowHSV.val[0] && pixel[0] <= lowWhitehighHSV.val[0]) &&
                        (pixel[1] >= lowWhitelowHSV.val[1] && pixel[1] <= lowWhitehighHSV.val[1]) &&
                        (pixel[2] >= lowWhitelowHSV.val[2] && pixel[2] <= lowWhitehighHSV.val[2])) {
                    continue;
                } else if ((pixel[0] >= highWhitelowHSV.val[0] && pixel[0] <= highWhitehighHSV.val[0]) &&
                        (pixel[1] >= highWhitelowHSV.val[1] && pixel[1] <= highWhitehighHSV.val[1]) &&
                        (pixel[2] >= highWhitelowHSV.val[2] && pixel[2] <= highWhitehighHSV.val[2])) {
                    continue;
                } else {
                    // Leaves j below the column count, which the check after the inner loop reads
                    // as a colour pixel.
                    break;
                }
            }
            // j can only be less than cols here if the inner loop broke early.
            if (j < hsv_image.cols()) {
                System.out.println("彩色图像");
                break;
            }
        }
        // Both counters reach their limits only when every pixel matched one of the neutral boxes.
        if (i == hsv_image.rows() && j == hsv_image.cols()) {
            System.out.println("黑白图像");
        }
    }

    /**
     * 清晰度对比
     */
    public static double clarity(File original, File gray, File laplacian){
        Mat mat = Imgcodecs.imread(original.getAbsolutePath());
        Mat grayMat = new Mat();
        // The gray and laplacian files are optional outputs; a null argument skips writing that
        // image.
        Imgproc.cvtColor(mat, grayMat, Imgproc.COLOR_BGR2GRAY);
        // 保存灰度图像到本地
        if (gray != null)
            Imgcodecs.imwrite(gray.getPath(), grayMat);

        // 计算拉普拉斯变换后图像的方差
        Mat laplacianMat = new Mat();
        // CV_64F keeps the negative second-derivative values that an 8-bit
        // result would clip.
        Imgproc.Laplacian(grayMat, laplacianMat, CvType.CV_64F);
        if (laplacian != null)
            Imgcodecs.imwrite(laplacian.getPath(), laplacianMat);

        MatOfDouble std = new MatOfDouble();
        MatOfDouble mean = new MatOfDouble();
        Core.meanStdDev(laplacianMat, mean, std);
        double laplacianStdDev = std.toArray()[0];
        // Squaring the standard deviation gives the Laplacian variance. More edge detail gives a
        // higher value, so sharper images score higher.
        return laplacianStdDev * laplacianStdDev;
    }

    /**
     * 获取图片明亮值
     */
    public static double getBitmapBright(Bitmap bitmap){
        // 将 Bitmap 对象转换为 Mat 对象
        Mat srcMat = new Mat();
        Mat hsvMat = new Mat();
        // Utils.bitmapToMat produces RGBA channel order, hence the RGB-based conversion instead of
        // BGR.
        Utils.bitmapToMat(bitmap, srcMat);
        Imgproc.cvtColor(srcMat, hsvMat, Imgproc.COLOR_RGB2HSV);

        Scalar mean = Core.mean(hsvMat);
        // Index 2 is the V (value) channel, so the result is the average brightness on a 0..255
        // scale.
        double brightnessValue = mean.val[2];
        return brightnessValue;
    }
}
