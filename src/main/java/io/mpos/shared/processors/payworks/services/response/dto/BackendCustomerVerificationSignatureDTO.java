/*
 * Holds an image string and a type string as a value object. Equals and hashCode use both fields
 * and treat two nulls as equal.
 */
package io.mpos.shared.processors.payworks.services.response.dto;

public class BackendCustomerVerificationSignatureDTO {

    String image;
    String type;

    /**
     * The getClass check means a subclass instance never equals an instance of this class.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final BackendCustomerVerificationSignatureDTO that = (BackendCustomerVerificationSignatureDTO) o;

        if (image != null ? !image.equals(that.image) : that.image != null) return false;
        return type != null ? type.equals(that.type) : that.type == null;
    }

    public String getImage() {
        return image;
    }

    public String getType() {
        return type;
    }

    /**
     * Example: image null and type "x" give 31*0 + "x".hashCode(), which is 120. Swapping the two
     * values gives 120*31 = 3720, so field order matters.
     */
    @Override
    public int hashCode() {
        int result = image != null ? image.hashCode() : 0;
        result = 31 * result + (type != null ? type.hashCode() : 0);
        return result;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "BackendCustomerVerificationSignatureDTO{" +
                "image='" + image + '\'' +
                ", type='" + type + '\'' +
                '}';
    }
}
