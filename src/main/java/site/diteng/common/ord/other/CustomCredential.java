package site.diteng.common.ord.other;

public class CustomCredential {
}
