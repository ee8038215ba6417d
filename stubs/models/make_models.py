# Makes the two tiny ONNX models that stand in for the real segmenter and extractor (run with
# /usr/bin/python3 and Debian's python3-onnx). Both take a N x 3 x H x W normalised RGB image.
# segmenter.onnx: mask = Sigmoid(10 * (1.8 - mean over channels)), high where a pixel is clearly
# darker or more coloured than near-white (white normalises to a channel mean of about 2.44).
# extractor.onnx: the mean of each colour channel, flattened to N x 3.
import onnx
from onnx import TensorProto, helper

image = helper.make_tensor_value_info("image", TensorProto.FLOAT, ["N", 3, "H", "W"])


def save(name, nodes, output, initializers=()):
    graph = helper.make_graph(nodes, name, [image], [output], list(initializers))
    model = helper.make_model(graph, opset_imports=[helper.make_opsetid("", 13)])
    model.ir_version = 7
    onnx.checker.check_model(model)
    onnx.save(model, f"{name}.onnx")


save("segmenter", [
    helper.make_node("ReduceMean", ["image"], ["mean"], axes=[1], keepdims=1),
    helper.make_node("Sub", ["threshold", "mean"], ["below"]),
    helper.make_node("Mul", ["below", "sharpness"], ["scaled"]),
    helper.make_node("Sigmoid", ["scaled"], ["mask"]),
], helper.make_tensor_value_info("mask", TensorProto.FLOAT, ["N", 1, "H", "W"]), [
    helper.make_tensor("threshold", TensorProto.FLOAT, [], [1.8]),
    helper.make_tensor("sharpness", TensorProto.FLOAT, [], [10.0]),
])
save("extractor", [
    helper.make_node("GlobalAveragePool", ["image"], ["pooled"]),
    helper.make_node("Flatten", ["pooled"], ["embedding"], axis=1),
], helper.make_tensor_value_info("embedding", TensorProto.FLOAT, ["N", 3]))
