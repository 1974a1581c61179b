// The sample application that the example's deployJavaApp deploys: prints the system properties it got.
public class SampleApp {
    public static void main(String[] args) {
        System.getProperties().forEach((key, value) -> System.out.println(key + "=" + value));
    }
}
