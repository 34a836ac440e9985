/*
 * Gathers many small callbacks behind one class, with the int a selecting the behaviour where a
 * method branches. It converts AES-CTR-HMAC AEAD parameters to and from a Tink key template,
 * filters lists and counts in RxJava pipelines, and clamps absolute corner sizes. It also counts
 * text length and fails a remote worker's start. Static helpers add sizes, build strings, register
 * provider entries and log.
 */
package androidx.work.impl.model;

import android.text.Editable;
import android.util.Log;

import androidx.arch.core.util.Function;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.Logger;
import androidx.work.multiprocess.RemoteListenableWorker;
import androidx.work.multiprocess.RemoteWorkManagerClient;

import com.android.billingclient.api.BillingResult;
import com.google.android.datatransport.TransportScheduleCallback;
import com.google.android.gms.internal.consent_sdk.zzpv;
import com.google.android.gms.internal.measurement.zzada;
import com.google.android.gms.internal.measurement.zzbk;
import com.google.android.gms.internal.measurement.zzh;
import com.google.android.gms.internal.play_billing.zzfx;
import com.google.android.gms.measurement.internal.zzic;
import com.google.android.material.carousel.MaskableFrameLayout;
import com.google.android.material.shape.AbsoluteCornerSize;
import com.google.android.material.shape.ClampedCornerSize;
import com.google.android.material.shape.CornerSize;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.recaptcha.internal.zzln;
import com.google.crypto.tink.Parameters;
import com.google.crypto.tink.aead.AesCtrHmacAeadParameters;
import com.google.crypto.tink.aead.internal.AesCtrHmacAeadProtoSerialization;
import com.google.crypto.tink.internal.ParametersParser;
import com.google.crypto.tink.internal.ParametersSerializer;
import com.google.crypto.tink.internal.ProtoParametersSerialization;
import com.google.crypto.tink.proto.AesCtrHmacAeadKeyFormat;
import com.google.crypto.tink.proto.AesCtrKeyFormat;
import com.google.crypto.tink.proto.AesCtrParams;
import com.google.crypto.tink.proto.HmacKeyFormat;
import com.google.crypto.tink.proto.HmacParams;
import com.google.crypto.tink.proto.KeyTemplate;
import com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite;
import com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite;
import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException;
import com.valtavo.lib.data.pojo.Server;
import com.valtavo.lib.data.pojo.Status;
import com.valtavo.lib.feature.banner.BannerActivity;

import io.reactivex.Flowable;
import io.reactivex.functions.BiPredicate;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;
import io.reactivex.internal.functions.ObjectHelper;
import io.reactivex.internal.operators.flowable.FlowableFilter;
import io.reactivex.internal.operators.flowable.FlowableFromIterable;
import io.reactivex.internal.operators.flowable.FlowableToListSingle;

import java.security.GeneralSecurityException;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.jcajce.provider.config.ConfigurableProvider;

public final class b implements CallbackToFutureAdapter.Resolver, Function, io.reactivex.functions.Function, Predicate, Consumer, TransportScheduleCallback, ShapeAppearanceModel.CornerSizeUnaryOperator, TextInputLayout.LengthCounter, ParametersSerializer.ParametersSerializationFunction, ParametersParser.ParametersParsingFunction {
    /**
     * Selects the branch taken in apply and test; the other instance callbacks ignore it.
     */
    public final int a;

    public b(int i) {
        this.a = i;
    }

    /**
     * Builds a KeyTemplate with the AesCtrHmacAeadKey type URL. Its value is a serialized
     * AesCtrHmacAeadKeyFormat that nests an AES-CTR format and an HMAC format, and e performs the
     * reverse.
     */
    @Override // com.google.crypto.tink.internal.ParametersSerializer.ParametersSerializationFunction
    public ProtoParametersSerialization c(Parameters parameters) throws GeneralSecurityException {
        AesCtrHmacAeadParameters aesCtrHmacAeadParameters = (AesCtrHmacAeadParameters) parameters;
        ParametersSerializer<AesCtrHmacAeadParameters, ProtoParametersSerialization> parametersSerializer = AesCtrHmacAeadProtoSerialization.a;
        KeyTemplate.Builder templateBuilder = KeyTemplate.J();
        templateBuilder.n("type.googleapis.com/google.crypto.tink.AesCtrHmacAeadKey");
        GeneratedMessageLite.Builder formatBuilder = AesCtrHmacAeadKeyFormat.G();
        GeneratedMessageLite.Builder aesCtrFormatBuilder = AesCtrKeyFormat.H();
        // The messages are built inside out: the AesCtrParams take the IV size from c, then the
        // AES-CTR format takes those params and the key size from a.
        GeneratedMessageLite.Builder aesCtrParamsBuilder = AesCtrParams.F();
        int ivSize = aesCtrHmacAeadParameters.c;
        aesCtrParamsBuilder.i();
        AesCtrParams.C((AesCtrParams) aesCtrParamsBuilder.b, ivSize);
        AesCtrParams aesCtrParams = (AesCtrParams) aesCtrParamsBuilder.f();
        aesCtrFormatBuilder.i();
        AesCtrKeyFormat.C((AesCtrKeyFormat) aesCtrFormatBuilder.b, aesCtrParams);
        int aesKeySize = aesCtrHmacAeadParameters.a;
        aesCtrFormatBuilder.i();
        AesCtrKeyFormat.D((AesCtrKeyFormat) aesCtrFormatBuilder.b, aesKeySize);
        AesCtrKeyFormat aesCtrKeyFormat = (AesCtrKeyFormat) aesCtrFormatBuilder.f();
        formatBuilder.i();
        AesCtrHmacAeadKeyFormat.C((AesCtrHmacAeadKeyFormat) formatBuilder.b, aesCtrKeyFormat);
        GeneratedMessageLite.Builder hmacFormatBuilder = HmacKeyFormat.I();
        // The HMAC format takes its params from AesCtrHmacAeadProtoSerialization.a and its key
        // size from the parameters' b.
        HmacParams hmacParams = AesCtrHmacAeadProtoSerialization.a(aesCtrHmacAeadParameters);
        hmacFormatBuilder.i();
        HmacKeyFormat.C((HmacKeyFormat) hmacFormatBuilder.b, hmacParams);
        int hmacKeySize = aesCtrHmacAeadParameters.b;
        hmacFormatBuilder.i();
        HmacKeyFormat.D((HmacKeyFormat) hmacFormatBuilder.b, hmacKeySize);
        HmacKeyFormat hmacKeyFormat = (HmacKeyFormat) hmacFormatBuilder.f();
        formatBuilder.i();
        AesCtrHmacAeadKeyFormat.D((AesCtrHmacAeadKeyFormat) formatBuilder.b, hmacKeyFormat);
        AesCtrHmacAeadKeyFormat aesCtrHmacAeadKeyFormat = (AesCtrHmacAeadKeyFormat) formatBuilder.f();
        // The combined format is stored as bytes in the template value. The variant in e becomes
        // the template's output prefix through AesCtrHmacAeadProtoSerialization.c.
        templateBuilder.o(aesCtrHmacAeadKeyFormat.toByteString());
        templateBuilder.m(AesCtrHmacAeadProtoSerialization.c(aesCtrHmacAeadParameters.e));
        return ProtoParametersSerialization.a((KeyTemplate) templateBuilder.f());
    }

    @Override // com.google.android.datatransport.TransportScheduleCallback
    public void d(Exception exc) {
    }

    /**
     * Decodes a serialized template back into AesCtrHmacAeadParameters. A wrong type URL throws
     * IllegalArgumentException, and undecodable bytes become GeneralSecurityException. A nonzero
     * version read from format.F().H() is also rejected.
     */
    @Override // com.google.crypto.tink.internal.ParametersParser.ParametersParsingFunction
    public Parameters e(ProtoParametersSerialization protoParametersSerialization) throws GeneralSecurityException {
        ParametersSerializer<AesCtrHmacAeadParameters, ProtoParametersSerialization> parametersSerializer = AesCtrHmacAeadProtoSerialization.a;
        KeyTemplate keyTemplate = protoParametersSerialization.b;
        if (!keyTemplate.H().equals("type.googleapis.com/google.crypto.tink.AesCtrHmacAeadKey")) {
            throw new IllegalArgumentException(com.google.crypto.tink.aead.a_2.f(keyTemplate, new StringBuilder("Wrong type URL in call to AesCtrHmacAeadProtoSerialization.parseParameters: ")));
        }
        try {
            AesCtrHmacAeadKeyFormat format = AesCtrHmacAeadKeyFormat.H(keyTemplate.I(), ExtensionRegistryLite.a());
            if (format.F().H() != 0) {
                throw new GeneralSecurityException("Only version 0 keys are accepted");
            }
            AesCtrHmacAeadParameters.Builder builder = new AesCtrHmacAeadParameters.Builder();
            // The builder is filled from the two nested formats of the decoded key format. The
            // hash and the output prefix are converted through AesCtrHmacAeadProtoSerialization.b
            // and d.
            builder.b(format.E().F());
            builder.c(format.F().F());
            builder.d(format.E().G().E());
            builder.e(format.F().G().G());
            builder.e = AesCtrHmacAeadProtoSerialization.b(format.F().G().F());
            builder.f = AesCtrHmacAeadProtoSerialization.d(keyTemplate.G());
            return builder.a();
        } catch (InvalidProtocolBufferException e) {
            throw new GeneralSecurityException("Parsing AesCtrHmacAeadParameters failed: ", e);
        }
    }

    /**
     * Mode 2 yields null for any byte array. Mode 3 keeps only the list items that pass a new b(7)
     * filter and collects them into a List. Every other mode returns the list size.
     */
    @Override // androidx.arch.core.util.Function
    public Object apply(Object obj) {
        switch (this.a) {
            case 2:
                byte[] bytes = (byte[]) obj;
                String tag = RemoteWorkManagerClient.i;
                return null;
            case 3:
                List list = (List) obj;
                int count = BannerActivity.counter;
                // b(7) reaches the default branch of test, so servers with status FREE are
                // dropped. Of three servers where two are FREE, the result holds the remaining
                // one, with order kept.
                FlowableFromIterable iterable = Flowable.c(list);
                b serverFilter = new b(7);
                BiPredicate<Object, Object> equalsPredicate = ObjectHelper.a;
                FlowableFilter filter = new FlowableFilter(iterable, serverFilter);
                return new FlowableToListSingle(filter).j();
            default:
                // For example, a five-element list gives 5, boxed as an Integer.
                return ((List) obj).size();
        }
    }

    /**
     * Replaces an AbsoluteCornerSize with a ClampedCornerSize built from its a. Every other corner
     * size is returned unchanged.
     */
    @Override // com.google.android.material.shape.ShapeAppearanceModel.CornerSizeUnaryOperator
    public CornerSize a(CornerSize cornerSize) {
        int i = MaskableFrameLayout.d;
        if (cornerSize instanceof AbsoluteCornerSize) {
            return new ClampedCornerSize(((AbsoluteCornerSize) cornerSize).a);
        }
        return cornerSize;
    }

    /**
     * Treats a null Editable as length 0 instead of throwing.
     */
    @Override // com.google.android.material.textfield.TextInputLayout.LengthCounter
    public int b(Editable editable) {
        int[][] states = TextInputLayout.D0;
        if (editable != null) {
            return editable.length();
        }
        return 0;
    }

    /**
     * Mode 5 passes nonzero Integers, so 0 is dropped and 3 passes. Every other mode treats the
     * item as a Server and passes it unless its status is FREE. A null item throws
     * NullPointerException when unboxed or read.
     */
    @Override // io.reactivex.functions.Predicate
    public boolean test(Object obj) {
        switch (this.a) {
            case 5: {
                Integer num = (Integer) obj;
                int count = BannerActivity.counter;
                if (num.intValue() != 0) {
                    return true;
                }
                return false;
            }
            default: {
                Server server = (Server) obj;
                int count = BannerActivity.counter;
                if (server.getStatus() != Status.FREE) {
                    return true;
                }
                return false;
            }
        }
    }

    /**
     * Converts the Throwable to a string and discards the result, so errors reaching this consumer
     * stop here without being rethrown.
     */
    @Override // io.reactivex.functions.Consumer
    public void accept(Object obj) {
        Throwable th = (Throwable) obj;
        int count = BannerActivity.counter;
        th.toString();
    }

    /**
     * Never starts work: it logs, fails the future at once with IllegalArgumentException, and
     * returns a label for that future.
     */
    @Override // androidx.concurrent.futures.CallbackToFutureAdapter.Resolver
    public Object g(CallbackToFutureAdapter.Completer completer) {
        String tag = RemoteListenableWorker.e;
        Logger.c().a(RemoteListenableWorker.e, "startWork() shouldn't never be called on RemoteListenableWorker");
        completer.c(new IllegalArgumentException("startWork() shouldn't never be called on RemoteListenableWorker"));
        return "RemoteListenableWorker Failed Future";
    }

    /**
     * Adds i/i2 twice to i3, with each quotient truncated, so f(7, 2, 1) is 3 + 3 + 1 = 7. An i2
     * of 0 throws ArithmeticException.
     */
    public static int f(int i, int i2, int i3) {
        return (i / i2) + (i / i2) + i3;
    }

    /**
     * Adds zzada.zzE(i) to three more ints; int overflow wraps around silently.
     */
    public static int h(int i, int i2, int i3, int i4) {
        return zzada.zzE(i) + i2 + i3 + i4;
    }

    /**
     * Computes (j * j2 + j3) * j4 in long arithmetic, so i(3, 4, 5, 2) is (12 + 5) * 2 = 34.
     */
    public static long i(long j, long j2, long j3, long j4) {
        return ((j * j2) + j3) * j4;
    }

    /**
     * Builds a BillingResult carrying response code i and debug message str.
     */
    public static BillingResult j(int i, String str) {
        BillingResult.Builder newBuilder = BillingResult.newBuilder();
        newBuilder.setResponseCode(i);
        newBuilder.setDebugMessage(str);
        return newBuilder.build();
    }

    /**
     * Calls zzh.zza with the name, i and list before reading. It then returns element i2, and an
     * out-of-range i2 throws IndexOutOfBoundsException.
     */
    public static Object k(zzbk zzbkVar, int i, List list, int i2) {
        zzh.zza(zzbkVar.name(), i, list);
        return list.get(i2);
    }

    /**
     * Concatenates str, then j, then str2, so l("a", "b", 5) gives "a5b".
     */
    public static String l(String str, String str2, long j) {
        return new StringBuilder(str).append(j).append(str2).toString();
    }

    /**
     * The caller's builder is changed in place and its whole text is returned.
     */
    public static String m(StringBuilder sb, String str, char c) {
        sb.append(str);
        sb.append(c);
        return sb.toString();
    }

    /**
     * Passes the full accumulated text of sb, with str2, to configurableProvider.b. Returns a
     * fresh builder seeded with str3 while sb keeps the appended text. o does the same with the
     * identifier's string form.
     */
    public static StringBuilder n(StringBuilder sb, String str, ConfigurableProvider configurableProvider, String str2, String str3) {
        sb.append(str);
        configurableProvider.b(sb.toString(), str2);
        return new StringBuilder(str3);
    }

    public static StringBuilder o(StringBuilder sb, ASN1ObjectIdentifier aSN1ObjectIdentifier, ConfigurableProvider configurableProvider, String str, String str2) {
        sb.append(aSN1ObjectIdentifier);
        configurableProvider.b(sb.toString(), str);
        return new StringBuilder(str2);
    }

    /**
     * Passes str to zza at the end of the chain zzaW().zzb(); u does the same through zze().
     */
    public static void p(zzic zzicVar, String str) {
        zzicVar.zzaW().zzb().zza(str);
    }

    /**
     * Logs str followed by str2 at error level, using str3 as the tag.
     */
    public static void q(String str, String str2, String str3) {
        Log.e(str3, new StringBuilder(str).append(str2).toString());
    }

    /**
     * Works like o but returns nothing; sb keeps the appended identifier.
     */
    public static void r(StringBuilder sb, ASN1ObjectIdentifier aSN1ObjectIdentifier, ConfigurableProvider configurableProvider, String str) {
        sb.append(aSN1ObjectIdentifier);
        configurableProvider.b(sb.toString(), str);
    }

    /**
     * Returns zzpv.zzC(i) plus i2 and i3. t, v, w and x have the same shape, with other size
     * helpers and in t's case one more addend.
     */
    public static int s(int i, int i2, int i3) {
        return zzpv.zzC(i) + i2 + i3;
    }

    public static int t(int i, int i2, int i3, int i4) {
        return zzfx.zzy(i) + i2 + i3 + i4;
    }

    public static void u(zzic zzicVar, String str) {
        zzicVar.zzaW().zze().zza(str);
    }

    public static int v(int i, int i2, int i3) {
        return zzada.zzE(i) + i2 + i3;
    }

    public static int w(int i, int i2, int i3) {
        return zzfx.zzy(i) + i2 + i3;
    }

    public static int x(int i, int i2, int i3) {
        return zzln.zzA(i) + i2 + i3;
    }
}
